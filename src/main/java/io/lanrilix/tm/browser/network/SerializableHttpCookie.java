/*
 * Makes an HttpCookie storable through Java serialization by writing its attributes by hand, since
 * both cookie fields are transient. writeObject takes the cookie from getCookie and writes eleven
 * attributes in a fixed order, and readObject reads them back in that same order into a new
 * HttpCookie kept in clientCookie. The wrapped cookie is not restored, so getCookie returns
 * clientCookie whenever it is set.
 */
package io.lanrilix.tm.browser.network;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpCookie;

/**
 * A wrapper for {@link HttpCookie} that makes it serializable.
 * <p>
 * Use {@link #getCookie()} to retrieve the enclosed {@code HttpCookie}.
 */
public class SerializableHttpCookie implements Serializable {

	private static final long serialVersionUID = 6374381323722046732L;
	private final transient HttpCookie cookie;
	/**
	 * Only readObject assigns this, so it is null for a wrapper built with the constructor.
	 */
	private transient HttpCookie clientCookie;

	public SerializableHttpCookie(HttpCookie cookie) {
		this.cookie = cookie;
	}

	/**
	 * Gets the wrapped {@code HttpCookie}.
	 */
	public HttpCookie getCookie() {
		// A deserialized instance has a null cookie field, so the rebuilt cookie must win.
		HttpCookie bestCookie = cookie;
		if (clientCookie != null) {
			bestCookie = clientCookie;
		}
		return bestCookie;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		// After deserialization only clientCookie is set
		HttpCookie cookie = getCookie();
		out.writeObject(cookie.getName());
		out.writeObject(cookie.getValue());
		out.writeObject(cookie.getComment());
		out.writeObject(cookie.getCommentURL());
		out.writeObject(cookie.getDomain());
		// Max-age is a long, so it is written with writeLong and read back with readLong.
		out.writeLong(cookie.getMaxAge());
		out.writeObject(cookie.getPath());
		out.writeObject(cookie.getPortlist());
		out.writeInt(cookie.getVersion());
		out.writeBoolean(cookie.getSecure());
		out.writeBoolean(cookie.getDiscard());
	}

	/**
	 * The reads must match the write order and types exactly; reordering either method shifts
	 * every later field.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		String name = (String) in.readObject();
		String value = (String) in.readObject();
		// HttpCookie's constructor rejects a null or illegal name, so a bad stream fails here.
		clientCookie = new HttpCookie(name, value);
		clientCookie.setComment((String) in.readObject());
		clientCookie.setCommentURL((String) in.readObject());
		clientCookie.setDomain((String) in.readObject());
		clientCookie.setMaxAge(in.readLong());
		clientCookie.setPath((String) in.readObject());
		clientCookie.setPortlist((String) in.readObject());
		clientCookie.setVersion(in.readInt());
		clientCookie.setSecure(in.readBoolean());
		clientCookie.setDiscard(in.readBoolean());
	}
}
