/*
 * Holds the signed-in user's roster and vCards in memory and resolves handles against them.
 * setContacts and setVCards each swap a whole collection held in a volatile field, so readers loop
 * over a stable snapshot, and each swap sends MessageStore observers a contacts or vCard update
 * Uri. Lookups normalise through key(), which lower-cases and strips a "room-" prefix so a room id
 * resolves to its owner. They then fall back from the exact JID to an account-id prefix to a
 * digits-only phone comparison. Call targets combine a contact's address with its vCard's phone,
 * name and room id.
 */
package org.belrito.iris.manager;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.UCETB.Android.R;
import com.belrito.android.umslibrary.model.VCardBean;
import com.belrito.android.xsilibrary.model.CallTarget;

import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The user's roster and vCards (from sign-in), with lookups by JID, account id, phone or name. */
public class ContactManager {
	private static final ContactManager INSTANCE = new ContactManager();
	/**
	 * Replaced whole and never changed in place, so a loop over it is unaffected by a concurrent
	 * setContacts.
	 */
	private volatile List<Contact> contacts = new ArrayList<>();
	private volatile Map<String, VCardBean> vCards = new HashMap<>();

	public static ContactManager getInstance() {
		return INSTANCE;
	}

	/** Replaces the roster; an open conversation hears of each contact (contactsupdate?contactId=JID). */
	public void setContacts(List<Contact> list) {
		// Copied so later changes to the caller's list don't reach the roster; null means an empty
		// roster.
		contacts = list == null ? new ArrayList<>() : new ArrayList<>(list);
		Context context = AppUtils.getAppContext();
		for (Contact c : contacts) {
			// One notification per contact, each carrying that contact's JID as contactId; an
			// empty roster sends none.
			MessageStore.getInstance().notifyChange(new Uri.Builder().scheme("content").authority(context.getPackageName())
					.appendPath(context.getString(R.string.contactsupdate)).appendQueryParameter("contactId", c.getImpId()).build());
		}
	}

	public void setVCards(Map<String, VCardBean> map) {
		Map<String, VCardBean> copy = new HashMap<>();
		if (map != null) {
			for (Map.Entry<String, VCardBean> e : map.entrySet()) {
				// Keys are lower-cased so getVCard matches without regard to case; two keys that
				// differ only in case collapse into one, and the one iterated last wins.
				copy.put(lower(e.getKey()), e.getValue());
			}
		}
		vCards = copy;
		MessageStore.getInstance().notifyChange(Uri.parse(AppUtils.getAppContext().getString(R.string.vcardupdate)));
	}

	/** vCard by IM JID (a room id: its owner's) or by account id (the JID's local part). */
	public VCardBean getVCard(String handle) {
		if (TextUtils.isEmpty(handle)) {
			return null;
		}
		String h = key(handle);
		VCardBean vCard = vCards.get(h);
		// With no exact hit and no domain in the key, the first key starting with it plus "@"
		// wins, e.g. "alice" finds "alice@host"; HashMap order decides between several such keys.
		if (vCard == null && !h.contains("@")) {
			for (Map.Entry<String, VCardBean> e : vCards.entrySet()) {
				if (e.getKey().startsWith(h + "@")) {
					return e.getValue();
				}
			}
		}
		return vCard;
	}

	/** Contact by IM JID (a room id: its owner), account id or phone number. */
	public Contact getContact(String id) {
		if (TextUtils.isEmpty(id)) {
			return null;
		}
		String key = key(id);
		for (Contact c : contacts) {
			String jid = lower(c.getImpId());
			// Matches the exact JID, a JID whose local part is the key, or the same phone digits;
			// the phone test takes the raw id, since key() matters only for JIDs.
			if (key.equals(jid) || jid.startsWith(key + "@") || samePhone(id, c.getAddress())) {
				return c;
			}
		}
		return null;
	}

	/** Contact by JID, account id or phone, else the first whose name contains the query. */
	public Contact searchContact(String query) {
		Contact found = getContact(query);
		if (found == null && !TextUtils.isEmpty(query)) {
			for (Contact c : contacts) {
				// Name fallback: the query is a case-insensitive substring of the formatted first
				// and last name, and the first roster match wins.
				if (lower(AppUtils.formatName(null, c.getFirstName(), c.getLastName(), null, true)).contains(lower(query))) {
					return c;
				}
			}
		}
		return found;
	}

	/** Contact whose address is this phone number. */
	public Contact getSmsContact(String phone) {
		for (Contact c : contacts) {
			if (samePhone(phone, c.getAddress())) {
				return c;
			}
		}
		return null;
	}

	/** Call target for a JID (number from its vCard, room of that user) or for a plain number. */
	public CallTarget lookupCallTarget(String jidOrNumber) {
		if (TextUtils.isEmpty(jidOrNumber)) {
			return null;
		}
		CallTarget target = new CallTarget();
		if (jidOrNumber.contains("@")) {
			VCardBean vCard = getVCard(jidOrNumber);
			if (vCard != null) {
				target.setPrimaryNumber(vCard.getPhone());
				target.setName(AppUtils.formatName(null, vCard.getFirstName(), vCard.getLastName(), null, true));
			}
			// The room id is set even when no vCard is known.
			target.setSecondaryId(AppUtils.extractRoomId(null, jidOrNumber));
		} else {
			target.setPrimaryNumber(jidOrNumber);
		}
		return target;
	}

	/** Call target for a contact: its address first, its vCard number second. */
	public CallTarget getCallTarget(Contact contact) {
		// A contact without an IM id starts from an empty target, so only the address, room id and
		// name below fill it.
		CallTarget target = TextUtils.isEmpty(contact.getImpId()) ? new CallTarget() : lookupCallTarget(contact.getImpId());
		String address = contact.getAddress();
		// A plain-number address that differs from the vCard number becomes primary and moves the
		// vCard number to secondary, e.g. address 555 with vCard 777 gives primary 555 and
		// secondary 777.
		if (!TextUtils.isEmpty(address) && !address.contains("@") && !address.equals(target.getPrimaryNumber())) {
			target.setSecondaryNumber(target.getPrimaryNumber());
			target.setPrimaryNumber(address);
		}
		if (!TextUtils.isEmpty(contact.getSecondaryId())) {
			target.setSecondaryId(contact.getSecondaryId());
		}
		target.setName(AppUtils.formatName(null, contact.getFirstName(), contact.getLastName(), null, true));
		return target;
	}

	private static boolean samePhone(String a, String b) {
		if (a == null || b == null || a.contains("@") || b.contains("@")) {
			return false;
		}
		String x = a.replaceAll("[^0-9+]", "");
		// Compares only digits and plus signs, so "+1 (555) 010" equals "+1555010"; an id with no
		// digits never matches, not even another id with no digits.
		return !x.isEmpty() && x.equals(b.replaceAll("[^0-9+]", ""));
	}

	/** Lower-cased; a room id ("room-" + JID) stands for its owner's JID. */
	private static String key(String id) {
		String k = lower(id);
		// Strips the five-character prefix, e.g. "room-bob@host" becomes "bob@host".
		return k.startsWith("room-") ? k.substring(5) : k;
	}

	private static String lower(String s) {
		return s == null ? "" : s.toLowerCase(Locale.ROOT);
	}
}
