/*
 * Subclass of AndroidX FileProvider that adds no behavior of its own.
 */
package com.pritelio.sdk.logger

import androidx.core.content.FileProvider

class PritelioFileProvider : FileProvider()
