/*
 * Plugs the app into Android's account framework: the bound service hands out the binder of one
 * lazily created authenticator, which AccountManager then drives. Adding an account is answered
 * with an intent for the rxsem activity. Removing one is always allowed, but first deletes the
 * matching MelodyProvider row and disconnects that account from MelodyService, then refreshes or
 * cancels the connection notification. Every other authenticator operation returns null.
 */
package com.talreto.light.android.kmal;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;

import com.talreto.light.android.dbsqlitfor.MelodyProvider;
import com.talreto.light.chat.ConnectionNotifier;

public class AuthenticationService extends Service {
	private AccountAuthenticator authenticator;

	@Override
	public IBinder onBind(Intent intent) {
		// Only the authenticator action gets a binder. Any other bind action gets null, so the
		// service cannot be bound for anything else.
		if (intent.getAction().equals(android.accounts.AccountManager.ACTION_AUTHENTICATOR_INTENT))
			return getAuthenticator().getIBinder();
		return null;
	}

	/**
	 * The authenticator is created on the first bind and reused for later binds of the same
	 * service instance.
	 */
	private AccountAuthenticator getAuthenticator() {
		if (authenticator == null)
			authenticator = new AccountAuthenticator(this);
		return authenticator;
	}

	private static class AccountAuthenticator extends AbstractAccountAuthenticator {
		private Context context;

		public AccountAuthenticator(Context context) {
			super(context);
			this.context = context;
		}

		@Override
		public Bundle addAccount(AccountAuthenticatorResponse response,
                                 String accountType, String authTokenType, String[] requiredFeatures,
                                 Bundle options)  {
			// Returning KEY_INTENT instead of an account makes AccountManager launch this
			// activity. The response travels as an extra, so the activity holds the callback for
			// the result.
			final Intent intent = new Intent(context, rxsem.class);
			intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
			final Bundle bundle = new Bundle();
			bundle.putParcelable(AccountManager.KEY_INTENT, intent);
			return bundle;
		}

		/**
		 * This and the remaining operations produce no bundle and simply return null.
		 */
		@Override
		public Bundle confirmCredentials(AccountAuthenticatorResponse response,
				Account account, Bundle options) {
			return null;
		}

		@Override
		public Bundle editProperties(AccountAuthenticatorResponse response,
				String accountType) {
			return null;
		}

		@Override
		public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response,
				Account account) throws NetworkErrorException {
			String jid = account.name;

			// The base class result is overridden to true, so removal is granted whatever happens
			// below.
			Bundle result = super.getAccountRemovalAllowed(response, account);
			result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);

			Cursor cursor = context.getContentResolver().query(MelodyProvider.accountUri,
					null, "jid = ?", new String[] { jid }, null);
			// Only the first row with this jid is deleted, by its _id. The cursor is closed on
			// both branches, and a null cursor skips the delete.
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				String id = cursor.getString(cursor.getColumnIndex("_id"));
				cursor.close();
				context.getContentResolver().delete(MelodyProvider.accountUri,
						"_id = ?", new String[] { id });
			} else if (cursor != null) {
				cursor.close();
			}

			MelodyService melodyService = MelodyService.getInstance();
			// Nothing is disconnected unless the jid is live. After disconnecting, the
			// notification shows the remaining status if any account is still connected, and is
			// cancelled otherwise.
			if (melodyService.isConnected(jid)) {
				melodyService.disconnectAccount(jid);
				if (melodyService.isAnyConnected()) {
					ConnectionNotifier.updateNotification(melodyService, melodyService.getConnectionStatus());
				} else {
					ConnectionNotifier.cancelNotification();
				}
			}

			return result;
		}

		@Override
		public Bundle getAuthToken(AccountAuthenticatorResponse response,
				Account account, String authTokenType, Bundle options) {
			return null;
		}

		@Override
		public String getAuthTokenLabel(String authTokenType) {
			return null;
		}

		@Override
		public Bundle hasFeatures(AccountAuthenticatorResponse response,
				Account account, String[] features) {
			return null;
		}

		@Override
		public Bundle updateCredentials(AccountAuthenticatorResponse response,
				Account account, String authTokenType, Bundle options) {
			return null;
		}
	}
}
