package app.account;

import android.content.Context;

import com.fenmeno.cycling.etc.XmlParser;
import com.fenmeno.cycling.type.MailAccount;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;

/**
 * Process-wide list of the mail accounts whose mail is announced on the computer. context must be
 * set before load; MailAccountStore.saveAccounts writes the list back.
 */
public final class AccountStore {
    public static final AccountStore INSTANCE = new AccountStore();

    public Context context;
    public final ArrayList<MailAccount> accounts = new ArrayList<>();

    /**
     * Replaces the list with the accounts in files/etc/cadence, where each is stored as a copy
     * whose text fields are encoded. Reading stops at the end of the file or at the first bad entry.
     */
    public final void load() {
        accounts.clear();
        File file = new File(new File(context.getFilesDir(), "etc"), "cadence");
        if (!file.exists()) {
            return;
        }
        try {
            FileInputStream fileStream = new FileInputStream(file);
            ObjectInputStream objectStream;
            try {
                objectStream = new ObjectInputStream(fileStream);
            } catch (Exception header) {
                fileStream.close();
                throw header;
            }
            try {
                while (true) {
                    MailAccount account = (MailAccount) objectStream.readObject();
                    account.address = XmlParser.convertToText(account.address);
                    account.password = XmlParser.convertToText(account.password);
                    account.hostname = XmlParser.convertToText(account.hostname);
                    accounts.add(account);
                }
            } catch (Exception end) {
            }
            objectStream.close();
            fileStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
