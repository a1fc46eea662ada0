package com.nordevik.tools.set

/** items 的默认 contentType：对任意元素都返回 null */
val ItemsDefaultContentType: (Any?) -> Any? = { null }
