/*
 * Notice kinds: error and message use ERROR and MESSAGE, show defaults to INFO.
 */
package com.pelvotra.app.data

enum class AppNoticeKind { ERROR, INFO, MESSAGE }
