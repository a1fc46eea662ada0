package com.nordevik.tools.set

// Default content type: every item shares the null type.
class ScanResultListDefaultContentType : (Any?) -> Nothing? {
    /**
     * The argument is ignored, so every item gets the same null type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
