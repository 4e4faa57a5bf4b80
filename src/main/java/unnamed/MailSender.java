/*
 * Prepares a MIME message and hands its recipients to transports. send updates the headers, sets
 * MIME-Version and a generated Message-ID, and gathers TO, CC, BCC and newsgroup recipients into
 * one array. It then groups the recipients by address type and asks the message's session, or one
 * built from the system properties, for a transport per group to connect. Per-address outcomes are
 * reported in one IssueListException, and any Throwable leaves through sneakyThrow without being
 * wrapped.
 */
package unnamed;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class MailSender extends AbstractConnector {

    /**
     * Sets the MIME-Version and Message-ID headers of the message, collects its
     * recipients, groups them by address type and connects the transport for them.
     *
     * @param message the message to send
     */
    public static void send(MailMessage message) {
        try {
            BodyPartSupport.updateHeaders((MimeMessage) message);
            ((MimeMessage) message).headers.setHeader("MIME-Version", "1.0");
            // The Message-ID takes the form <hash.count.millis.JavaMail.address>. hash is the
            // identity hash of a fresh StringBuffer, count comes from a shared counter, and
            // address is the sender worked out below.
            StringBuilder messageId = new StringBuilder("<");
            KeyStoreHolder origin = ((MimeMessage) message).session;
            InternetAddress localOrigin;
            try {
                String from;
                String user;
                String host;
                // Without a session, the sender is the user.name system property at the local host
                // name.
                if (origin == null) {
                    user = System.getProperty("user.name");
                    host = InetAddress.getLocalHost().getHostName();
                    from = null;
                } else {
                    // mail.from wins outright. Otherwise the user comes from mail.user, then the
                    // session's user.name, then the system user.name, and the host comes from
                    // mail.host, then the local host name.
                    from = origin.properties.getProperty("mail.from");
                    if (from == null) {
                        String configuredUser = origin.properties.getProperty("mail.user");
                        if (configuredUser == null || configuredUser.length() == 0) {
                            configuredUser = origin.properties.getProperty("user.name");
                        }
                        user = configuredUser != null && configuredUser.length() != 0 ? configuredUser
                                : System.getProperty("user.name");
                        host = origin.properties.getProperty("mail.host");
                        if (host == null || host.length() == 0) {
                            InetAddress localHost = InetAddress.getLocalHost();
                            if (localHost != null) {
                                host = localHost.getHostName();
                            }
                        }
                    } else {
                        user = null;
                        host = null;
                    }
                }
                // A sender is composed only when both parts are non-empty, e.g. user "mail" and
                // host "relay" give "mail@relay".
                if (from == null && user != null && user.length() != 0 && host != null
                        && host.length() != 0) {
                    from = user + "@" + host;
                }
                localOrigin = from != null ? new InternetAddress(from) : null;
            } catch (SecurityException | AddressException | UnknownHostException e) {
                // A failed lookup or a malformed address leaves no sender, and the fixed
                // javamailuser@localhost is used instead.
                localOrigin = null;
            }
            String addr=localOrigin!=null ? localOrigin.address : "javamailuser@localhost";
            StringBuffer unique=new StringBuffer();
            unique.append(unique.hashCode()).append('.');
            int count;
            // The counter is read and incremented under the class lock, so concurrent sends never
            // get the same count.
            synchronized (Holder.class) {
            	count = Holder.count++;
            }
            unique.append(count).append('.').append(System.currentTimeMillis()).append('.');
            unique.append("JavaMail.").append(addr);
            messageId.append(unique).append('>');
            String id=messageId.toString();
            ((MimeMessage) message).headers.setHeader("Message-ID", id);
            
            Vector invalid = new Vector();
            Vector validUnsent = new Vector();
            Vector validSent = new Vector();
            MailAddress[] to = ((MimeMessage) message).getRecipients(MailMessage.RecipientType.TO);
            MailAddress[] cc = ((MimeMessage) message).getRecipients(MailMessage.RecipientType.CC);
            MailAddress[] bcc = ((MimeMessage) message).getRecipients(MailMessage.RecipientType.BCC);
            MailAddress[] addresses=null;
            // The three lists are copied into one array, in TO, CC, BCC order, only when CC or BCC
            // is present: 2 TO and 1 CC give length 3 with the CC address at index 2. Otherwise
            // the TO array itself is used, and it may be null.
            if (!(cc==null && bcc==null)) {
    			addresses = new MailAddress[(to!=null ? to.length : 0)+(cc!=null ? cc.length : 0)+(bcc!=null ? bcc.length : 0)];
    			int pos=0;
    			if (to!=null) {
    				System.arraycopy(to, 0, addresses, pos, to.length);
    				pos+=to.length;
    			}
    			if (cc!=null) {
    				System.arraycopy(cc, 0, addresses, pos, cc.length);
    				pos+=cc.length;
    			}
    			if (bcc!=null) {
    				System.arraycopy(bcc, 0, addresses, pos, bcc.length);
    			}
    		} else {
    			addresses=to;
    		}
            MailAddress[] ngs = ((MimeMessage) message).getRecipients(MimeMessage.RecipientType.NEWSGROUPS);
            // Newsgroup recipients are appended after the mail recipients.
            if (ngs!=null) {
    			if (addresses==null) {
    				addresses=ngs;
    			} else {
    				MailAddress[] tmp=new MailAddress[addresses.length+ngs.length];
    				System.arraycopy(addresses, 0, tmp, 0, addresses.length);
    				System.arraycopy(ngs, 0, tmp, addresses.length, ngs.length);
    				addresses=tmp;
    			}			
    		}
            // Having no recipient at all fails before any transport is asked for.
            if (addresses==null || addresses.length==0) throw new IssueListException("No recipient addresses");
            // group the addresses by their type
            Hashtable protocols = new Hashtable();
            Vector v;
            // The Hashtable maps each address type to a Vector of its addresses, keeping their
            // order within a type; Hashtable doesn't define the order in which the groups are
            // later visited.
            for (int i=0; i<addresses.length; i++) {
                if (protocols.containsKey(addresses[i].getType())) {
                    v = (Vector) protocols.get(addresses[i].getType());
                } else {
                    v = new Vector();
                    protocols.put(addresses[i].getType(),v);
                }
                v.addElement(addresses[i]);
            }
            
            Enumeration groups = protocols.elements();
            int protSize = protocols.size();
            if (protSize == 0) {
                throw new IssueListException("No recipient addresses");
            }

            AbstractConnector protocolSender;
            KeyStoreHolder session=((MimeMessage) message).session;
            if (session==null) session=KeyStoreHolder.getInstance(System.getProperties(), null);
            // With one address type, the first address picks the transport. A missing transport
            // fails with all addresses in the exception, and a failed connect disconnects before
            // rethrowing the original error.
            if (protSize == 1) {
                protocolSender = session.getTransport(addresses[0]);
                if (protocolSender == null) {
                    throw new IssueListException("Sending failed", null, null, null, addresses);
                }
                try {
    				protocolSender.connect(null, null, null);
    			} catch (Throwable e) {
    				protocolSender.disconnect();
    				throw e;
    			}
                throw null;
            } else {
            	MailAddress[] vals;
            	Exception failure = null;
                // With several types, each group is tried in turn, and a failure in one group
                // doesn't stop the others.
                while (groups.hasMoreElements()) {
                    v = (Vector) groups.nextElement();
                    vals = new MailAddress[v.size()];
                    v.copyInto(vals);

                    // The group's first address chooses the transport; if none exists, every
                    // address of the group counts as invalid.
                    protocolSender = session.getTransport(vals[0]);
                    if (protocolSender == null) {
                        // no transport for this address type
                        for (int a=0; a<vals.length; a++) {
                            invalid.addElement(vals[a]);
                        }
                        continue;
                    }
                    try {
        				protocolSender.connect(null, null, null);
        			} catch (Throwable e) {
        				// An IssueListException sorts its addresses: notes count as invalid,
        				// errors as valid but unsent, and warnings as valid and sent.
        				if (e instanceof IssueListException) {
        					IssueListException iex = (IssueListException) e;
        					if (iex.notes!=null) {
        						for (int a=0; a<iex.notes.length; a++) {
        							invalid.addElement(iex.notes[a]);
        						}
        					}
        					if (iex.errors!=null) {
        						for (int a=0; a<iex.errors.length; a++) {
        							validUnsent.addElement(iex.errors[a]);
        						}
        					}
        					if (iex.warnings!=null) {
        						for (int a=0; a<iex.warnings.length; a++) {
        							validSent.addElement(iex.warnings[a]);
        						}
        					}
        				}
        				protocolSender.disconnect();
        				// Errors and other non-Exception throwables end the loop at once; only the
        				// first Exception is kept as the cause.
        				if (!(e instanceof Exception)) throw e;
        				if (failure == null) failure = (Exception) e;
        				continue;
        			}
                    throw null;
                }
                // Send returns normally only when no connection failed and no address was
                // collected as invalid or sent.
                // Otherwise all three lists go into one exception, with empty lists passed as
                // null.
                if ((invalid.size() == 0) && (validSent.size() == 0) && failure == null) return;
    			else {
    				MailAddress[] ir = null;
                    MailAddress[] vs = null;
                    MailAddress[] vu = null;
                    if (invalid.size() > 0) {
                        ir = new MailAddress[invalid.size()];
                        invalid.copyInto(ir);
                    }
                    if (validSent.size() > 0) {
                        vs = new MailAddress[validSent.size()];
                        validSent.copyInto(vs);
                    }
                    if (validUnsent.size() > 0) {
                        vu = new MailAddress[validUnsent.size()];
                        validUnsent.copyInto(vu);
                    }
                    // The exception carries the first failure as its cause, then the unsent, sent
                    // and invalid arrays, in that order.
                    throw new IssueListException("Sending failed", failure, vu, vs, ir);
    			}		
            }
        } catch (Throwable thrown) {
            // Every Throwable, checked or not, is rethrown unchanged through sneakyThrow, which is
            // why send declares no exceptions.
            throw sneakyThrow(thrown);
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
