/*
 * Request bodies for updating the account's name and its class-reminder settings.
 */
package com.talsatro.perfectgym.entitiesendpoint

data class UpdateAccountParams(val firstName: String, val lastName: String)

data class UpdateAccountNotificationsSettingsParams(val classRemindersEnabled: Boolean, val classReminderMinutesBefore: Int)
