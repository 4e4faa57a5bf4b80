/*
 * Holds a mail-style URL and a connected flag for a connection. connect refuses to run while the
 * flag is set; otherwise it fills any missing host, user or password from the stored URL and
 * requires a non-null host and user. When no password can be found and a URL was stored, it
 * replaces the stored URL with one built from the resolved values but without a password. getUrl
 * hands out a copy without password and file, and toString prints that form, or the default object
 * text when no URL is set.
 */
package unnamed;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Objects;

import javax.mail.URLName;

public abstract class AbstractConnector {
	public URLName url;
    public boolean connected;

    public void disconnect() {
        synchronized (this) {
            synchronized (this) {
                connected = false;
            }
            synchronized (this) {
                throw null;
            }
        }
    }

	public synchronized void connect(String host, String user, String password) {
        boolean isConnected;
        synchronized (this) {
            isConnected = this.connected;
        }
        if (isConnected) {
            throw new IllegalStateException("already connected");
        }
		URLName current = this.url;
		String protocol;
		String file;
		int port;
		if (current != null) {
            protocol = current.getProtocol();
			if (host == null) {
				host = current.getHost();
			}
            port = current.getPort();
			if (user == null) {
                user = current.getUsername();
                // A stored password is borrowed only when the user also came from the URL, or, in
                // the branch below, when the given user equals the URL's user; e.g. user "bob"
                // against a stored user "alice" leaves the password null.
                if (password == null) {
                    password = this.url.getPassword();
                }
            } else if (password == null && user.equals(current.getUsername())) {
				password = this.url.getPassword();
			}
            file = this.url.getFile();
		} else {
			protocol = null;
			file = null;
			port = -1;
		}
        if (protocol != null) {
            Objects.requireNonNull(host);
            Objects.requireNonNull(user);
        }
        Objects.requireNonNull(host);
        Objects.requireNonNull(user);
		if (password == null && this.url != null) {
			URLName updated = new URLName(protocol, host, port, file, user, null);
			synchronized (this) {
				this.url = updated;
			}
			getUrl();
			throw null;
		}
		try {
			InetAddress.getByName(host);
		} catch (UnknownHostException uh) {
			// an unresolvable host is not treated as an error here
		}
		throw null;
	}

	/**
	 * Returns the URL without password and file, or the URL itself
	 * if it carries neither.
	 */
	public synchronized URLName getUrl() {
		URLName u = this.url;
		if (u != null && (u.getPassword() != null || this.url.getFile() != null)) {
			u = this.url;
			return new URLName(u.getProtocol(), u.getHost(), u.getPort(), null, u.getUsername(), null);
		}
		return this.url;
	}

	public String toString() {
		URLName u = getUrl();
		if (u != null) {
			return u.toString();
		}
		return super.toString();
	}

	@Override
	public void finalize() throws Throwable {
		super.finalize();
		throw null;
	}
}
