/*
 * Uploads a photo for the current booking under the chosen photo kind, reloads the page data, then
 * reports the upload.
 */
package ru.lorromex.client

import android.net.Uri

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal suspend fun rentalPageUploadPhoto(
    vm: CustomerState,
    uri: Uri,
    currentState: MutableIntState,
    photoKindState: MutableState<String>,
    catalog: MutableState<JSONObject>,
    bookings: MutableState<List<JSONObject>>,
    message: MutableState<String>
) {
    // The booking id and photo kind are read from their state holders at call time, so they must
    // already be set before the picker returns a Uri.
    vm.uploadRentalPhoto(rentalPageCurrent(currentState), rentalPagePhotoKind(photoKindState), uri)
    refreshRentalPage(vm, catalog, bookings)
    // Reached only if the upload and refresh finish without throwing.
    setRentalPageMessage(message, "Фото защищённо загружено")
}
