package com.brivotix.brivotix;

import org.json.JSONObject;

import replacement.ApiServer;

/** Sets up the campaigns area on the replacement: a sender, a book of addresses, campaigns sent to it. */
public class Campaigns {

	final ApiServer api;
	final String login;

	public Campaigns(ApiServer api, String login) {
		this.api = api;
		this.login = login;
		api.addSender(login, "Ann", "ann@example.com", true);
	}

	/** A new book holding the addresses; gives its id. */
	public String book(String name, String... emails) throws Exception {
		String id = new JSONObject(api.call(login, "addAddressbook", "name", name)).getJSONObject("result").getString("addressbook_id");
		String[] fields = new String[2 + 2 * emails.length];
		fields[0] = "id_list[0]";
		fields[1] = id;
		for (int i = 0; i < emails.length; i++) {
			fields[2 + 2 * i] = "email[" + i + "]";
			fields[3 + 2 * i] = emails[i];
		}
		api.call(login, "addAddresses", fields);
		return id;
	}

	/** A campaign to the book, sent now (sendDate "") or planned ("yyyy-MM-dd HH:mm"); gives its id. */
	public String send(String book, String name, String sendDate) throws Exception {
		return new JSONObject(api.call(login, "createCampaign", "list_id", book, "sender_email", "ann@example.com",
				"sender_name", "Ann", "subject", "Subject of " + name, "body", "<p>Hello from " + name + "</p>",
				"name", name, "send_date", sendDate)).getString("id");
	}
}
