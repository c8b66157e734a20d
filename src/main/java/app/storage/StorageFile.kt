/*
 * Gives UploadEvent a second name within this package.
 */
package app.storage

typealias StorageFile = UploadEvent
