/*
 * Holds a fixed list of mail providers and checks or reads IMAP accounts through JavaMail.
 * indexOfProviderByHost and indexOfProvider map a host or name to a position in PROVIDERS.
 * findHost and verifyHost log in over imaps and treat an existing INBOX as success. fetchSummaries
 * reads sender, received date and seen flag of every message in a folder into parcelable Summary
 * objects. canOpenFolder and fetchSummaries each connect a fresh store, close it in finally, and
 * write their timeouts into the JVM-wide system properties before opening a session.
 */
package com.fenmeno.cycling.mail;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenmeno.cycling.R;

import java.util.Properties;

import javax.mail.Address;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;

public class Mail {
    
    private static final String TAG = Mail.class.getSimpleName();
    
    /**
     * Describes one provider. findHost tries its hosts in array order, and port is read once when
     * the provider is built.
     */
    public static final class MailProvider {
        
        public final String name;
        public final String protocol;
        public final String[] hosts;
        public final int port;
        public final int iconRes;
        public final boolean carrier;
        
        public MailProvider(final String name, final String protocol, final String[] hosts, final int iconRes, final boolean carrier) {
            this.name = name;
            this.protocol = protocol;
            this.hosts = hosts;
            // Every provider uses the IMAP-over-TLS port, 993 unless the setting mail.imaps.port names
            // another (a mail server on this machine).
            this.port = Integer.getInteger("mail.imaps.port", 993);
            this.iconRes = iconRes;
            this.carrier = carrier;
        }
    }
    
    /**
     * The two lookups return positions in this array, so reordering or inserting entries changes
     * the indexes they return.
     */
    public static final MailProvider[] PROVIDERS = new MailProvider[]{
        new MailProvider("Google", "imap", new String[]{"imap.gmail.com"}, R.drawable.mail_google_noline, false),
        new MailProvider("YAHOO!", "imap", new String[]{"imap.mail.yahoo.com"}, R.drawable.mail_yahoo_noline, false),
        new MailProvider("YAHOO!JAPAN", "imap", new String[]{"imap.mail.yahoo.co.jp"}, R.drawable.mail_yahoojapan_noline, false),
        new MailProvider("Aol.", "imap", new String[]{"imap.aol.jp", "imap.aol.com"}, R.drawable.mail_aol_noline, false),
        new MailProvider("Outlook.com", "imap", new String[]{"imap-mail.outlook.com"}, R.drawable.mail_outlook_noline, false),
        new MailProvider("SoftBank", "imap", new String[]{"imap.softbank.jp"}, R.drawable.mail_softbank_noline, true),
        new MailProvider("au", "imap", new String[]{"imap.ezweb.ne.jp"}, R.drawable.mail_au_noline, true),
        new MailProvider("docomo", "imap", new String[]{"imap.spmode.ne.jp"}, R.drawable.mail_docomo_noline, true),
        new MailProvider("iCloud", "imap", new String[]{"imap.mail.me.com"}, 0, false),
        new MailProvider("etc", "imap", new String[]{""}, R.drawable.mail_etc_noline, true),
    };
    
    /**
     * Returns the first match in array order, or -1 if there is none. For example, "imap.aol.com"
     * gives 3, and "" matches the "etc" entry at 9. A null host throws NullPointerException.
     */
    public static int indexOfProviderByHost(final String host) {
        for(int i = 0; i < PROVIDERS.length; i++) {
            for(String candidate : PROVIDERS[i].hosts) {
                if(host.equals(candidate)) {
                    return i;
                }
            }
        }
        return -1;
    }
    
    /**
     * Compares names exactly and case-sensitively, so "yahoo!" returns -1 while "YAHOO!" returns
     * 1.
     */
    public static int indexOfProvider(final String name) {
        for(int i = 0; i < PROVIDERS.length; i++) {
            if(name.equals(PROVIDERS[i].name)) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Tries each host in order and returns the first where login succeeds and INBOX exists, or
     * null if none does.
     */
    public static String findHost(final MailProvider provider, final String user, final String password) {
        for(final String host : provider.hosts) {
            String protocol = null;
            if ( "imap".equals(provider.protocol) ) {
                // "imaps" is the JavaMail store for IMAP over TLS, which matches the provider
                // port.
                protocol = "imaps";
            }
            boolean ok = false;
            try{
                ok = canOpenFolder(host, provider.port, protocol, user, password, "INBOX");
                if(ok) {
                    return host;
                }
            }catch(final Exception e) {
            }
        }
        return null;
    }
    
    /**
     * Runs the same check as findHost on one given host and returns that host on success, or null
     * for any failure or exception.
     */
    public static String verifyHost(final MailProvider provider, final String host, final String user, final String password) {
        String protocol = null;
        if ( "imap".equals(provider.protocol) ) {
            protocol = "imaps";
        }
        boolean ok = false;
        try{
            ok = canOpenFolder(host, provider.port, protocol, user, password, "INBOX");
        }catch(final Exception e) {
            ok = false;
        }
        if(ok){
            return host;
        }else{
            return null;
        }
    }
    
    /**
     * JavaMail reads these values in milliseconds, so connecting and each read give up after 10
     * seconds, for both plain and TLS IMAP.
     */
    private static void applyTimeouts(final Properties prop) {
        prop.setProperty("mail.imap.connectiontimeout", "10000");
        prop.setProperty("mail.imap.timeout", "10000");
        prop.setProperty("mail.imaps.connectiontimeout", "10000");
        prop.setProperty("mail.imaps.timeout", "10000");
    }
    
    private static boolean canOpenFolder(final String host, final int port, final String protocol, final String account, final String password, final String folder) throws MessagingException {
        
        // These are the JVM's own properties, so the timeouts stay set for every later Session in
        // the process.
        Properties props = System.getProperties();
        
        applyTimeouts(props);
        
        new StringBuilder().append("chack2 props ").append(props.size());
        
        Session session = Session.getInstance(props, null);
        
        new StringBuilder().append("session ").append(session);
        
        Store store = session.getStore(protocol);
        
        new StringBuilder().append("store ").append(store);

        // connect sits outside the try, so a failed login throws straight to the caller with
        // nothing to close.
        store.connect(host, port, account, password);
        
        try {
        Folder folder_ = store.getFolder(folder);
        
        new StringBuilder().append("folder ").append(folder_);

        boolean exists;
        if(folder_.exists()){
            new StringBuilder().append(folder).append(" is exist.");
            exists = true;
        }else{
            new StringBuilder().append(folder).append(" is not exist.");
            exists = false;
        }
        
            return exists;
        } finally {
            // The store is closed even when getFolder or exists throws.
            store.close();
        }
    }
    
    /**
     * Carries one message's sender address, sender name, received time in epoch milliseconds and
     * seen flag, and can be passed in a Parcel.
     */
    public static class Summary implements Parcelable {
        
        /**
         * Reads fields in exactly the order writeToParcel writes them. Changing one order without
         * the other mixes up fields or fails the casts.
         */
        private Summary(final Parcel in) {
            this.address = (String) in.readSerializable();
            this.name = (String) in.readSerializable();
            this.date = (Long) in.readSerializable();
            this.seen = (Boolean) in.readSerializable();
        }
        
        public String address;
        public String name;
        public long date;
        public boolean seen;
        
        /**
         * Parcelable requires this static CREATOR to rebuild Summary objects and arrays from a
         * Parcel.
         */
        public static final Parcelable.Creator<Summary> CREATOR = new Parcelable.Creator() {
            @Override
            public Object createFromParcel(final Parcel source) {
                return new Summary(source);
            }
            @Override
            public Object[] newArray(final int size) {
                return new Summary[size];
            }
        };
        
        public Summary(final String address, final String name, final long date, final boolean seen) {
            this.address = address;
            this.name = name;
            this.date = date;
            this.seen = seen;
        }
        
        @Override
        public int describeContents() {
            return 0;
        }
        
        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            // Each value is written as a Serializable object, so date and seen are boxed here and
            // cast back to Long and Boolean on reading.
            dest.writeSerializable(this.address);
            dest.writeSerializable(this.name);
            dest.writeSerializable(this.date);
            dest.writeSerializable(this.seen);
        }
    }
    
    /**
     * Logs into the store, opens the folder read-only, and builds one Summary per message in
     * folder order. Returns an empty array when the folder does not exist.
     */
    public static Summary[] fetchSummaries(final String host, final int port, final String account, final String password, final String folder) throws MessagingException {
        
        Properties props = System.getProperties();
        
        applyTimeouts(props);
        
        Session session = Session.getInstance(props, null);
        
        Summary[] summaries = new Summary[0];
        
        Store store = session.getStore("imaps");

        store.connect(host, port, account, password);
        
        try {
        Folder folder_ = store.getFolder(folder);
        if(folder_.exists()){
            Folder[] folders = folder_.list();
            for(Folder e : folders){
                e.getName();
            }
            // READ_ONLY opens the folder for reading only, so no message flags are changed while
            // reading.
            folder_.open(Folder.READ_ONLY);
            try {
            
            Message[] messages = folder_.getMessages();
            
            // Prefetches envelope and flags for all messages in one batch, so getFrom and isSet
            // below read cached data instead of querying each message.
            FetchProfile fetchProfile = new FetchProfile();
            fetchProfile.add(FetchProfile.Item.ENVELOPE);
            fetchProfile.add(FetchProfile.Item.FLAGS);
            folder_.fetch(messages, fetchProfile);
            
            summaries = new Summary[messages.length];
            for(int i = 0; i < messages.length; i++){
                Message msg = messages[i];
                
                Address[] froms = msg.getFrom();
                
                // Uses the first From address only, and "" when there is none.
                String fullName = froms != null && froms.length > 0 ? froms[0].toString() : "";
                
                // split "Name <address>" into its parts
                String address = "";
                String name = "";
                int stage = 0;
                int startQuote = -1;
                int endQuote = -1;
                // Marks the first '<' and the first '>' after it. For example, "Club News <a@b>"
                // gives address "a@b" and name "Club News".
                for(int point = 0; point < fullName.length(); point++){
                    char c = fullName.charAt(point);
                    if(stage == 0 && c == '<'){
                        stage = 1;
                        startQuote = point;
                    }else if(stage == 1 && c == '>'){
                        stage = 2;
                        endQuote = point;
                    }
                }
                // Without a '<' and a later '>', both stay empty. A bare "a@b" therefore yields an
                // empty address and an empty name.
                if(startQuote >= 0 && endQuote >= 0){
                    address = fullName.substring(startQuote + 1, endQuote);
                    name = fullName.substring(0, startQuote).trim();
                }
                
                summaries[i] = new Summary(address, name, msg.getReceivedDate().getTime(), msg.isSet(Flags.Flag.SEEN));
            }
            
            // seen
            for(int i = messages.length - 1; i >= 0; i--){
                messages[i].isSet(Flags.Flag.SEEN);
            }
            
            } finally {
            // false means messages marked deleted are not expunged when the folder closes.
            folder_.close(false);
            }
        }else{
            new StringBuilder().append(folder).append(" is not exist.");
        }
        
        } finally {
        store.close();
        }

        return summaries;
    }
    
}
