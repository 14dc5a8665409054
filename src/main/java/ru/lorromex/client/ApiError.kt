/*
 * An exception that carries an integer status code alongside its message.
 */
package ru.lorromex.client

class ApiError(val status: Int, message: String) : Exception(message)
