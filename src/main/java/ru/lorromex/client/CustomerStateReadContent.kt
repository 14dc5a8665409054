/*
 * Reads a content URI through readBytesBounded with a 20 MiB limit and rejects an empty result.
 */
package ru.lorromex.client

import android.net.Uri

internal fun CustomerState.readContent(uri: Uri): ByteArray = app.contentResolver.openInputStream(uri)!!.use { it.readBytesBounded(20 * 1024 * 1024).takeIf { data -> data.isNotEmpty() } ?: throw IllegalArgumentException("Файл пуст") }
