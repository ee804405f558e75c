/*
 * Trims leading and trailing whitespace from a paragraph, then passes the result to
 * stripInlineMarkdown.
 */
package com.melvozo.vncviewer

internal object ParseMarkdownBlocksFlushParagraph : (String) -> CharSequence {
    override fun invoke(paragraph: String): CharSequence = stripInlineMarkdown(paragraph.trim())
}
