/*
 * Stores a login's address list in MainMenu.addressList. Replies of any other type are ignored.
 */
package pt.aldalor.talhodaesquina.user_profile

import pt.aldalor.backend.database.tables.Addresses
import pt.aldalor.backend.services.Listener
import pt.aldalor.talhodaesquina.main_menu.MainMenu

internal class LoginAddressesListener : Listener<Any> {

	override fun onResponse(response: Any?) {
		if (response is Addresses) {
			MainMenu.addressList = response
		}
	}
}
