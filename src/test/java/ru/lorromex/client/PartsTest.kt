/*
 * Checks the parts and callback screens against stored server state, and the price formatting and
 * VIN rules. Each UI test starts MainActivity, registers through ChatsKit and reads the result
 * back through vm.partner or vm.geo; closeApp runs after each test. The last test calls partsMoney
 * and validVin directly.
 */
package ru.lorromex.client

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import ru.lorromex.client.ChatsKit.closeApp
import ru.lorromex.client.ChatsKit.register
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PartsTest {
    @get:Rule val compose = AppComposeRule()

    @After fun close() = closeApp()

    @Test
    fun partsVinSearchHistoryRefreshAndClear() {
        val scenario = startApp()
        compose.register()
        val vm = scenario.customer()
        val car = vm.data!!.rows("vehicles")[0].getInt("id")
        compose.click("Запчасти")
        compose.click("Мой автомобиль")
        compose.type("VIN · 17 символов", "wbafr91070c123456")
        compose.click("Сохранить VIN")
        compose.waitText("VIN сохранён")
        // The lower-case VIN typed is saved upper-case on the vehicle.
        assertEquals("WBAFR91070C123456", vm.data!!.rows("vehicles")[0].getString("vin"))
        compose.type("Артикул детали или OEM-номер", "BP-123")
        compose.type("Что вы хотите найти", "Тормозные колодки")
        compose.click("Найти и оценить")
        compose.waitText("Запрос отправлен")
        compose.click("Назад")
        // Reopening through the history must show the request with offers ready.
        compose.click("История подборов")
        compose.click("Мой автомобиль")
        compose.waitText("Предложения готовы")
        compose.waitText("Ориентировочная стоимость работ")
        val offer = runBlocking { vm.partner("vehicles/$car/parts") }.rows("requests")[0].rows("offers")[0]
        // The price line is partsMoney of the first offer's kopecks plus ' / шт.', so screen and
        // test share one formatter.
        compose.waitText("${partsMoney(offer.getLong("price_kopecks"))} / шт.")
        compose.click("Обновить предложение")
        compose.waitText("Цены обновлены")
        compose.click("Удалить данные")
        compose.click("Удалить")
        compose.waitText("Запросов ещё нет")
        // Deleting data clears the vehicle's parts requests on the server.
        assertTrue(runBlocking { vm.partner("vehicles/$car/parts") }.rows("requests").isEmpty())
    }

    @Test
    fun callbackRequestedAfterTooShortPhoneIsRefused() {
        val scenario = startApp()
        compose.register()
        val vm = scenario.customer()
        compose.click("Заказать обратный звонок")
        // Six digits are refused and nothing is stored on the server.
        compose.type("Телефон для перезвона", "12-34-56")
        compose.click("Отправить заявку")
        compose.waitText("Укажите корректный номер телефона для перезвона.")
        assertTrue(runBlocking { vm.geo("customer/callbacks") }.rows("items").isEmpty())
        // Replaces the whole field text; the stored number keeps only digits, so '+7 (912)
        // 345-67-89' becomes '79123456789'.
        compose.onAllNodes(hasSetTextAction() and hasText("Телефон для перезвона", substring = true))[0].performTextReplacement("+7 (912) 345-67-89")
        compose.click("Отправить заявку")
        compose.waitText("Обратный звонок запрошен")
        assertEquals("79123456789", runBlocking { vm.geo("customer/callbacks") }.rows("items")[0].getString("callback_phone"))
    }

    @Test
    fun partsMoneyRoundsUpToTensOfRublesAndVinRule() {
        // Grouping may use no-break or narrow no-break spaces, so both become plain spaces before
        // comparing.
        fun rub(kopecks: Long) = partsMoney(kopecks).replace('\u00A0', ' ').replace('\u202F', ' ')
        // Kopecks round up to whole tens of rubles: 450 000 is exactly 4 500, one more kopeck
        // gives 4 510, and one kopeck gives 10.
        assertEquals("4 500 ₽", rub(450_000))
        assertEquals("4 510 ₽", rub(450_001))
        assertEquals("10 ₽", rub(1))
        assertEquals("0 ₽", rub(0))
        // A VIN must have 17 upper-case characters without I, O or Q; lower case, 16 and 18
        // characters fail.
        assertTrue(validVin("WBAFR91070C123456"))
        listOf("wbafr91070c123456", "WBAFR91070C12345", "WBAFR91070C1234567", "WBAFR91070I123456", "WBAFR91070O123456", "WBAFR91070Q123456")
            .forEach { assertFalse(it, validVin(it)) }
    }
}
