/*
 * Initial wash page load reuses the same refresh that runs after every booking change, which
 * reloads the catalog and bookings.
 */
package ru.lorromex.client

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun washPageLoad(
    vm: CustomerState,
    catalog: MutableState<List<JSONObject>>,
    bookings: MutableState<List<JSONObject>>,
    selected: MutableIntState,
    service: MutableIntState,
) = washPageRefresh(vm, catalog, bookings, selected, service)
