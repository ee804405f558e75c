package com.melvozo.vncviewer

/**
 * Trims first, so "  **a** " reaches stripInlineMarkdown as "**a**".
 */
private object ParseMarkdownBlocksFlushParagraph : (String) -> CharSequence {
    override fun invoke(it: String): CharSequence = stripInlineMarkdown(it.trim())
}
