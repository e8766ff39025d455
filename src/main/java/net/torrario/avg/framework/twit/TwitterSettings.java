/*
 * Holds the values read from the Twitter XML resource; Serializable so TwitterMain can pass it to
 * TwitterOauth as an intent extra.
 */
package net.torrario.avg.framework.twit;

import java.io.Serializable;

public class TwitterSettings implements Serializable {
	private static final long serialVersionUID = 8866642157636034909L;
	String consumer_key;
	String consumer_secret;
	String callback_url;
	String param_oauth_token;
	String param_oauth_verifier;
	String pref_key;
	String sub_key_oauth_token;
	String sub_key_oauth_token_secret;
	String hash_tag;
}
