package com.priravio.classes;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.priravio.Main_UI;
import com.priravio.OFRM;
import com.priravio.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.CRC32;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class NetworkIO {

    /**
     * Set only when a prepare reply contains a "filename:" field, so it keeps the value from the
     * previous call otherwise.
     */
    public String filename_on_server;
    /**
     * CRC32 reported by PrepareDB_key or PrepareFeatureDB_key; DownloadFile compares the
     * downloaded file against it and resets it to null after a successful download.
     */
    public Long filehash_on_server;
    /**
     * File size in bytes from a prepare reply's "filesize:" field; it is not read anywhere in this
     * class.
     */
    public Integer filesize_on_server;
    public static ConnectivityManager cm;

    /**
     * Static and overwritten by each constructor call, so every instance uses the Context passed
     * most recently; isHostReachable, the account lookups and getServerList depend on it.
     */
    public static Context ctx;
    /**
     * Created by StartProgressMessage on the UI thread. DownloadFile calls setMax on it without a
     * null check, so it must exist before any download.
     */
    public ProgressDialog dialog_download;
    /**
     * Running byte count of the current download; the UI runnable divides it by 1024 so that it
     * matches the dialog maximum, which is in KiB.
     */
    public int download_progress = 0;
    /**
     * Static prefix shared by all instances and reset by each constructor; GetServerLoad,
     * EvaluateServersHealth and chooseServer put it in front of bare host names.
     */
    public static String srv_prefix = "";
    /**
     * CRC32 of the bytes written by the most recent DownloadFile call, kept even when it fails the
     * hash check.
     */
    long lastdownloadhash = 0;

    /**
     * Filled from contacts.txt or by the constructor; EvaluateServersHealth walks it in list
     * order.
     */
    public ArrayList<ServerUrlClass> Servers = new ArrayList<ServerUrlClass>();

    // Server entry: host name, IP address, priority and reachability
    public class ServerUrlClass{
        public String HOST;
        public String IP;
        /**
         * Written by EvaluateServersHealth from isHostReachable; addServerToList starts every
         * entry as false.
         */
        public boolean live;
        /**
         * Stored and written back to contacts.txt, but the order in the list alone decides which
         * server is used.
         */
        public Integer PriorityClass;
     }

    // Add a server to the list, initially marked as not live
    void addServerToList(String s, String ip, Integer i){
        // Entries are appended without a duplicate check, so adding the same host twice gives two
        // entries.
        ServerUrlClass item = new ServerUrlClass();
        item.HOST = s;
        item.IP = ip;
        item.live = false;
        item.PriorityClass = i;
        Servers.add(item);
        return;
    }

    // Initialization - https or http prefix and server list building
    public NetworkIO(Context ctx) {
        // Assigned to the static field, so it replaces the Context of any earlier instance.
        NetworkIO.ctx = ctx;
        Log.d(OFRM.TAG, "NetworkIO: initialized");
        // API level 23 (M) and later use https; older devices use plain http. isHostReachable
        // applies the same test to choose its connection class.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            srv_prefix = "https://";
        } else {
            srv_prefix = "http://";
        }

        // Server list
        // Priority is not implemented, just add them in right order
        // Only for non beta version
        if (!OFRM.beta_channel) {
            // The Servers initializer has just run, so the list is empty at this point whenever
            // the channel is not beta.
            if (Servers.size() == 0) {
                addServerToList("server1.example", "203.0.113.10", 0);
                addServerToList("server2.example", "203.0.113.11", 0);
            }
        }
    }

    // Evaluate list of servers and health state
    void EvaluateServersHealth(){
        ServerUrlClass item;
        // Each server is probed in list order, and any server that passes both checks overwrites
        // OFRM.server_url, so the last passing server in the list is the one that stays chosen.
        for (int i = 0; i < Servers.size(); i++) {
            item = Servers.get(i);
            String host = item.HOST;
            // An entry with an empty host name is reached through its IP address.
            if (host.equals("")) {
                host = item.IP;
            }
            // The host is kept without the prefix, because GetServerLoad adds srv_prefix itself
            // and would otherwise double it.
            host += "/"+OFRM.api_version;
            // Check if it is reachable
            item.live = isHostReachable(srv_prefix+host);
            Servers.set(i, item);
            try {
                // A server is adopted only when its load is below half of Server_Load_High; with a
                // limit of 80 a load of 39 passes and 40 does not. An empty load reply counts as
                // 100, and a non-numeric reply throws and is caught below, which skips that
                // server.
                Integer srv_load = GetServerLoad(host);
                if (srv_load < OFRM.Server_Load_High / 2) {
                    // The handshake reply is compared raw, without decrypt_message, and must be
                    // exactly "true".
                    String shake = GetServerResponseUnique(srv_prefix + host, OFRM.server_get_shake, "");
                    if (shake.equals("true")) {
                        // you can use this server
                        OFRM.server_url = srv_prefix + host;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Get HexString from byte
    static final String HEXES = "0123456789ABCDEF";

    /**
     * Masking before the shift keeps negative bytes in range: for byte -1 the promoted int masked
     * with 0xF0 is 240, and shifted right by 4 it is 15, so -1 gives "FF"; 0x3A gives "3A". The
     * result always has two upper-case hex digits.
     */
    public static String getHex(byte b) {
        return (new StringBuilder(2))
                .append(HEXES.charAt((b & 0xF0) >> 4))
                .append(HEXES.charAt((b & 0x0F))).toString();
    }

    public String getUsername() {
        // Only the first Google account is used. For a name of the form user@domain it returns
        // user. A name with no "@" comes back whole, and the method returns null when there are no
        // Google accounts.
        Account[] accounts = AccountManager.get(ctx).getAccountsByType("com.google");
        List<String> possibleEmails = new LinkedList<String>();

        for (Account account : accounts) {
            possibleEmails.add(account.name);
        }

        if(!possibleEmails.isEmpty() && possibleEmails.get(0) != null){
            String email = possibleEmails.get(0);
            String[] parts = email.split("@");
            if(parts.length > 0 && parts[0] != null)
                return parts[0];
            else
                return null;
        }
        else
            return null;

    }

    public String getUserEmail() {
        AccountManager.get(ctx).getAccountsByType(
                "com.google");
        String possibleEmail = "";

        // Scans every account and keeps the name of the first one whose type is the Google type.
        // Returns "" when there is none.
        Account[] list = AccountManager.get(ctx).getAccounts();
            Log.e("", "Size: " + list.length);
            for (Account account : list) {
                String name = account.name;
                String type = account.type; // "com.google"
                if (type.equals("com.google")) {
                    possibleEmail = name;
                    break;
                }
            }

        return possibleEmail;
    }

    // XOR with the given salt, hex encoded
    public String crypt_key_salt(String input, String salt){
        // Each input char is XORed with the salt char in the same position, the salt repeating,
        // and each result becomes two hex digits. With input "A" (0x41) and salt "B" (0x42) the
        // result is 0x03, giving "03", so n input chars give 2n hex chars. An empty salt throws on
        // charAt(0), and an empty input returns "".
        String generated = "";
        int key_i=0;
        for (int i=0; i<input.length(); i++) {
            // The cast to byte keeps only the low 8 bits, so chars above 0xFF lose their high bits
            // and decrypt_key cannot restore them.
            int b = (byte)(input.charAt(i) ^ salt.charAt(key_i));
            generated += getHex((byte)b);
            key_i++;
            // Wraps the key index back to 0 after the last salt char, so the salt repeats over
            // longer inputs.
            if (key_i>salt.length()-1) key_i=0;
        }
        return generated;
    }

    // XOR with the built-in key, hex encoded
    public String crypt_key(String input){
        String generated = "";
        String key = "";
        // The key is the three five-char literals joined in order, 15 chars, built char by char.
        // It repeats over the input exactly as the salt does in crypt_key_salt.
        for (int i=0; i<5; i++) key = key+"KEY_A".substring(i,i+1);
        for (int i=0; i<5; i++) key = key+"KEY_B".substring(i,i+1);
        for (int i=0; i<5; i++) key = key+"KEY_C".substring(i,i+1);
        int key_i=0;
        for (int i=0; i<input.length(); i++) {
            int b = (byte)(input.charAt(i) ^ key.charAt(key_i));
            generated += getHex((byte)b);
            key_i++;
            if (key_i>key.length()-1) key_i=0;
        }
        return generated;
    }

    // Read contacts.txt file and parse hosts and IP addresses of the servers
    public void LoadServerListFromFile() {
        // Cleared first, so a missing file leaves the list empty and a read failure leaves only
        // the servers parsed so far.
        Servers.clear();
        try {
            File file;
            file = new File(OFRM.Path+"/", "contacts.txt");
            if (file.exists()) {
                FileInputStream fstream = null;
                fstream = new FileInputStream(file);
                BufferedReader br = null;
                br = new BufferedReader(new InputStreamReader(fstream));

                String strLine;
                while ((strLine = br.readLine()) != null) {
                    // Lines without a comma after the first char are skipped. A line with fewer
                    // than three fields, or a priority that is not a number, throws an
                    // IndexOutOfBoundsException or a NumberFormatException, which the IOException
                    // handler does not catch.
                    if (strLine.indexOf(",") > 0) {
                        List<String> fields = new ArrayList<String>(
                                Arrays.asList(strLine.split(",")));
                        Log.d(OFRM.TAG, "NetworkIO: Server "+fields.get(0)+","+fields.get(1)+",priority="+fields.get(2)+" loaded");
                        // Fields are host, IP and priority, the same order that
                        // SaveServerListToFile writes.
                        addServerToList(fields.get(0),fields.get(1),Integer.valueOf(fields.get(2)));
                    }

                }
                br.close();
            }
        } catch (IOException e) {
        }
    }

    // Decode hex string XOR-ed with the given key
    public String decrypt_key(String input, String encrypted_key) {
        // Reverses crypt_key_salt when given the same key: the pair "03" with key "B" gives 0x03 ^
        // 0x42 = 0x41, which is 'A'. The input must have an even length of valid hex digits, or
        // substring or parseInt throws.
        String tmp = "";

        int key_i = 0;
        for (int i = 0; i < input.length(); i = i + 2) {
            int b = Integer.parseInt(input.substring(i, i + 2), 16);
            tmp += Character.toString((char) (b ^ encrypted_key.charAt(key_i)));
            key_i++;
            if (key_i > encrypted_key.length() - 1) key_i = 0;
        }
        return tmp;
    }

    public void SaveServerListToFile() {
        // An empty list returns before the file is opened, so an existing contacts.txt is left as
        // it was.
        if (Servers.size() == 0) {
            return;
        }
        File file;
        FileOutputStream fout = null;
        PrintStream out = null;

        try {
            file = new File(OFRM.Path+"/", "contacts.txt");
            // FileOutputStream without append truncates the file, so it is replaced by the current
            // list.
            fout = new FileOutputStream(file);
            out = new PrintStream(fout);
            for (int i = 0; i < Servers.size(); i++) {
                // A null priority throws here; the catch-all below ends the write, and only the
                // lines already printed stay in the file.
                out.println(Servers.get(i).HOST+","+Servers.get(i).IP+","+Servers.get(i).PriorityClass.toString());
                Log.d(OFRM.TAG, "NetworkIO: Saved host "+Servers.get(i).HOST+" with IP: "+Servers.get(i).IP);
            }
        } catch (Exception ignore) {

        } finally {
            try {
                if (fout != null) {
                    fout.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (Exception ignore) {

            }
        }

    }

    // Check for an active or connecting network
    public boolean checkInternetConn(Context ctx) {
        // Also counts a network that is still connecting as available.
        ConnectivityManager connectivityManager = (ConnectivityManager)ctx.getSystemService(ctx.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    // Check if the active network is Wi-Fi
    public boolean checkWifiConn(Context ctx) {
        ConnectivityManager connectivityManager = (ConnectivityManager)ctx.getSystemService(ctx.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connectivityManager.getActiveNetworkInfo();
        // Checks only the type of the active network, not whether it is connected yet.
        return mWifi != null && mWifi.getType() == ConnectivityManager.TYPE_WIFI;
    }

    // Send a command to the given server and return the value after "sky_result:"
    String GetServerResponseUnique(String srv, String cmd, String param) throws MalformedURLException, IOException {
        // Once the flag is set after a failure on fast timeouts, every request in this class
        // returns "" at once without touching the network.
        if (OFRM.refuse_network) {
            return "";
        }
        String server_response = "";
        String url = srv + OFRM.api_prefix + "/?cmd=" + cmd + param;
        OFRM.Log("NETWORKIO: "+srv+" "+cmd);
        // Built outside the try, so a malformed URL propagates to the caller instead of producing
        // "".
        URL myurl = new URL(url);

        try  {
            String result = "";

            // On the beta channel the plain branch also handles https URLs, because
            // HttpsURLConnection is a subclass of HttpURLConnection.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !OFRM.beta_channel) {  // HTTPS with custom hostname verifier
                HttpsURLConnection con;
                con = (HttpsURLConnection)myurl.openConnection();
                con.setHostnameVerifier(hostnameVerifier);
                con.setConnectTimeout(OFRM.connect_timeout);
                con.setReadTimeout(OFRM.read_timeout);
                OFRM.Log("CONNECT TIMEOUT: "+Integer.toString(con.getConnectTimeout()));
                OFRM.Log("READ TIMEOUT: "+Integer.toString(con.getReadTimeout()));

                BufferedReader ins = new BufferedReader(new InputStreamReader(
                        con.getInputStream()));

                String inputLine;
                // The first reply line is only logged, so a marker on that line is never found.
                OFRM.Log("NETWORKIO: "+ins.readLine());
                while ((inputLine = ins.readLine()) != null) {
                    // If several lines carry the marker, the last one wins. The offset 11 is the
                    // length of "sky_result:", so "ok sky_result:true" yields "true".
                    if (inputLine.contains("sky_result:")) {
                        result = inputLine.substring(inputLine.indexOf("sky_result:") + 11, inputLine.length());
                    }
                }
            } else {
                HttpURLConnection con;
                con = (HttpURLConnection)myurl.openConnection();
                con.setConnectTimeout(OFRM.connect_timeout);
                con.setReadTimeout(OFRM.read_timeout);
                OFRM.Log("CONNECT TIMEOUT: "+Integer.toString(con.getConnectTimeout()));
                OFRM.Log("READ TIMEOUT: "+Integer.toString(con.getReadTimeout()));
                BufferedReader ins = new BufferedReader(new InputStreamReader(
                        con.getInputStream()));
                 String inputLine;
                OFRM.Log("NETWORKIO: "+ins.readLine());
                while ((inputLine = ins.readLine()) != null) {
                    if (inputLine.contains("sky_result:")) {
                        result = inputLine.substring(inputLine.indexOf("sky_result:") + 11, inputLine.length());
                    }
                }
            }
            // A reply without the marker gives "".
            server_response = result;
        }
        catch (Exception ex) {
            // Any failure here returns "" and shows a toast. When both timeouts are at their fast
            // values, refuse_network is also set, which stops later requests.
            ex.printStackTrace();
            OFRM.toastMessage("S/N");
            if ((OFRM.read_timeout==OFRM.fast_read_timeout) && (OFRM.connect_timeout==OFRM.fast_connect_timeout)) {
                OFRM.refuse_network = true;
            }
        }
        return server_response;
    }

    // Basic server response
    String GetServerResponse(String cmd, String param) throws MalformedURLException, IOException {
        // Depends on OFRM.server_url having been set first, by chooseServer or
        // EvaluateServersHealth.
        return GetServerResponseUnique(OFRM.server_url, cmd, param);
    }

    /**
     * Delegates each check to the platform default verifier, so it accepts exactly the hosts the
     * default would accept.
     */
    HostnameVerifier hostnameVerifier = new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
            HostnameVerifier hv =
                    HttpsURLConnection.getDefaultHostnameVerifier();
            return hv.verify(hostname, session);
        }
    };


    /*
      Get DB version
     */

    public String GetDBVersion() throws Exception {
        // The reply passes through OFRM.decrypt_message; a failed request gives "" as input to
        // that call.
        String dbversion = OFRM.decrypt_message(GetServerResponse(
                OFRM.server_getdbversion, ""));
        OFRM.Log("dbversion on server:"+dbversion);
        return dbversion;
    }

    /*
    Get features DB prefix
     */

    public String GetDBPrefix() throws Exception {
        return OFRM.decrypt_message(GetServerResponse(
                OFRM.server_getdbprefix, ""));
    }

    /*
    get feature db version
     */

    public String getFeatureVersion(String feature, String domain) throws Exception {
        // feature and domain are appended as given, unlike most parameters in this class, which
        // pass through OFRM.encrypt_message.
        String additional_parameters="&feature="+feature+"&domain="+domain;
        return OFRM.decrypt_message(GetServerResponse(
                OFRM.server_getfeaturefileversion, additional_parameters));
    }

    public String getFeatureFileDetails(String feature, String domain) throws Exception {
        String additional_parameters="&feature="+feature+"&domain="+domain;
        return OFRM.decrypt_message(GetServerResponse(
                OFRM.server_getfeaturefiledetails, additional_parameters));
    }

    /*
    Ask the server to prepare the database for download, parse file hash, size and name
     */

    public boolean PrepareDB_key() throws Exception {
        // chooseServer runs first so that the prepare request and its begin and end signals go to
        // the server it picked.
        chooseServer();
        SignalServerPrepareBegin();
        // The device ID is encrypted with OFRM.encrypt_message and then XOR-encoded with
        // crypt_key.
        String additional_parameters = "&key=" + crypt_key(OFRM.encrypt_message(OFRM.DeviceID));
        String responce = OFRM.decrypt_message(GetServerResponse(
                OFRM.server_prepare_key, additional_parameters));
        OFRM.Log("PrepareDB response: "+responce);
        // The fields are parsed from the end, so they must arrive in the order filename, filesize,
        // filehash, each separated by one char. For "filename:a.db;filesize:2048;filehash:123" the
        // hash is 123, the reply is cut to "filename:a.db;filesize:2048", the size is 2048, and
        // the name becomes "a.db".
        if (responce.contains("filehash:")) {
            filehash_on_server = Long.parseLong(responce.substring(responce.indexOf("filehash:")+9,responce.length()).toString());
            // The -1 also removes the one-char separator in front of the marker; a marker at index
            // 0 would make this substring throw.
            responce = responce.substring(0,responce.indexOf("filehash:")-1);
            Log.d(OFRM.TAG,"File hash:"+filehash_on_server);
        }
        if (responce.contains("filesize:")) {
            String temp_filesize = responce.substring(responce.indexOf("filesize:")+9,responce.length()).toString();
            responce = responce.substring(0,responce.indexOf("filesize:")-1);
            filesize_on_server = Integer.valueOf(temp_filesize);
        }
        if (responce.contains("filename:")) {
            responce = responce.substring(responce.indexOf("filename:")+9,responce.length()).toString();
            filename_on_server = responce;
        }
        SignalServerPrepareEnd();
        // Checks what remains after parsing, normally the file name, so success means that text
        // does not contain "false".
        if (!responce.contains("false")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same request shape as PrepareFeatureDB_key but only the filename is parsed. If the reply has
     * neither a filename: field nor "false", the name left by an earlier call is returned.
     */
    public String PrepareFeatureDB_key_async(String feature, String domain) throws Exception {
        chooseServer();
        SignalServerPrepareBegin();
        String additional_parameters = "&key=" + crypt_key(OFRM.encrypt_message(OFRM.DeviceID)) + "&feature=" + feature + "&domain=" + domain;
        String responce = OFRM.decrypt_message(GetServerResponse(
                OFRM.server_prepare_feature_db_key_async, additional_parameters));
        OFRM.Log("PrepareFeatureDB response: "+responce);
        if (responce.contains("filename:")) {
            responce = responce.substring(responce.indexOf("filename:")+9,responce.length()).toString();
            filename_on_server = responce;
        }
        SignalServerPrepareEnd();
        if (!responce.contains("false")) {
            return filename_on_server;
        } else {
            return "false";
        }
    }

    /**
     * Any reply other than exactly "false" counts as existing, including the "" that a failed
     * request produces.
     */
    public boolean CheckFileExists(String filename_to_check) throws Exception {
        String additional_parameters = "&filename=" + OFRM.encrypt_message(filename_to_check);
        String responce = OFRM.decrypt_message(GetServerResponse(
                OFRM.server_file_exist, additional_parameters));
        if (!responce.equals("false")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the decrypted reply as it is, which may be "" when the request failed.
     */
    public String GetFileHash(String filename_to_check) throws Exception {
        String additional_parameters = "&filename=" + OFRM.encrypt_message(filename_to_check);
        String responce = OFRM.decrypt_message(GetServerResponse(
                OFRM.server_get_file_hash, additional_parameters));
        if (!responce.equals("false")) {
            return responce;
        } else {
            return "false";
        }
    }

    /*
   Ask the server to prepare the feature database for download, parse file hash, size and name
    */

    public boolean PrepareFeatureDB_key(String feature, String domain) throws Exception {
        // Same sequence and parsing as PrepareDB_key, with the feature and domain added to the
        // request.
        chooseServer();
        SignalServerPrepareBegin();
        String additional_parameters = "&key=" + crypt_key(OFRM.encrypt_message(OFRM.DeviceID))+"&feature="+feature+"&domain="+domain;
        String responce = OFRM.decrypt_message(GetServerResponse(
                OFRM.server_prepare_feature_db_key, additional_parameters));
        OFRM.Log("PrepareFeatureDB response: "+responce);
        if (responce.contains("filehash:")) {
            filehash_on_server = Long.parseLong(responce.substring(responce.indexOf("filehash:")+9,responce.length()).toString());
            responce = responce.substring(0,responce.indexOf("filehash:")-1);
            Log.d(OFRM.TAG,"File hash:"+filehash_on_server);
        }
        if (responce.contains("filesize:")) {
            String temp_filesize = responce.substring(responce.indexOf("filesize:")+9,responce.length()).toString();
            responce = responce.substring(0,responce.indexOf("filesize:")-1);
            filesize_on_server = Integer.valueOf(temp_filesize);
        }
        if (responce.contains("filename:")) {
            responce = responce.substring(responce.indexOf("filename:")+9,responce.length()).toString();
            filename_on_server = responce;
        }
        SignalServerPrepareEnd();
        if (!responce.contains("false")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Like the other yes/no checks, only an exact "false" reply gives false.
     */
    public boolean CheckUserExists(String login) throws Exception {
        String additional_parameters = "&user=" + OFRM.encrypt_message(login);
        String responce = OFRM.decrypt_message(GetServerResponse(
                OFRM.server_checkuserexists, additional_parameters));
        if (!responce.equals("false")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * login and pass each go through OFRM.encrypt_message before being added to the query.
     */
    public boolean CheckUserPass(String login, String pass) throws Exception {
        String additional_parameters = "&user=" + OFRM.encrypt_message(login)+"&pass="+OFRM.encrypt_message(pass);
        String responce = OFRM.decrypt_message(GetServerResponse(
                OFRM.server_checkuserpass, additional_parameters));
        if (!responce.equals("false")) {
            return true;
        } else {
            return false;
        }
    }

    public boolean RegisterUser(String login, String pass) throws Exception {
        String additional_parameters = "&user=" + OFRM.encrypt_message(login)+"&pass="+OFRM.encrypt_message(pass)+"&key="+OFRM.encrypt_message(OFRM.DeviceID);
        String responce = OFRM.decrypt_message(GetServerResponse(
                OFRM.server_registeruser, additional_parameters));
        if (!responce.equals("false")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the server's reply text on success, and "" when the reply is exactly "false".
     */
    public String LoginUser(String login, String pass) throws Exception {
        String additional_parameters = "&user=" + OFRM.encrypt_message(login)+"&pass="+OFRM.encrypt_message(pass)+"&key="+OFRM.encrypt_message(OFRM.DeviceID);
        String responce = OFRM.decrypt_message(GetServerResponse(
                OFRM.server_loginuser, additional_parameters));
        if (!responce.equals("false")) {
            return responce;
        } else {
            return "";
        }
    }

    /*
    Get Application license version from server
     */

    public String GetAppLicenseVersion() throws Exception {
        // Only IOException is handled here, returning ""; other exceptions propagate to the
        // caller.
        String resp = "";
        try {
            resp = OFRM.decrypt_message(GetServerResponse(
                            OFRM.server_get_ver_app, ""));
        } catch (IOException e) {
        }
        return resp;
    }

    public String GetDbLicenseVersion() throws Exception {
            String resp = "";
        try {
            resp = OFRM.decrypt_message(GetServerResponse(
                    OFRM.server_get_ver_db, ""));
        } catch (IOException e) {
        }
    return resp;
    }

    /**
     * Any failure yields "", the same value a server with no data would give.
     */
    public String GetFeaturesDBFromServer() {
        String resp = "";
        try {
            resp = OFRM.decrypt_message(GetServerResponse(
                    OFRM.server_getfeaturesdb, ""));
        } catch (IOException e) {
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resp;
    }

    public String GetDomainsFromServer() {
        String resp = "";
        try {
            resp = OFRM.decrypt_message(GetServerResponse(
                    OFRM.server_getdomains, ""));
        } catch (IOException e) {
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resp;
    }

    public String GetFeaturesInBundlesFromServer() {
        String resp = "";
        try {
            resp = OFRM.decrypt_message(GetServerResponse(
                    OFRM.server_getfeaturesinbundles, ""));
        } catch (IOException e) {
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resp;
    }
    public String GetBundlesFromServer() {
        String resp = "";
        try {
            resp = OFRM.decrypt_message(GetServerResponse(
                    OFRM.server_getbundles, ""));
        } catch (IOException e) {
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resp;
    }

    public String getBaseFilesSize() {
        String resp = "";
        try {
            resp = OFRM.decrypt_message(GetServerResponse(
                    OFRM.server_getBaseFilesSize, ""));
        } catch (IOException e) {
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Bytes are converted to whole MiB by integer division: 5000000 / 1024 = 4882, and 4882 /
        // 1024 = 4, so "4". Without the marker, the decrypted text is returned unchanged.
        if (resp.contains("filesize:")) {
            String temp_filesize = resp.substring(resp.indexOf("filesize:")+9,resp.length()).toString();
            resp = String.valueOf(Integer.valueOf(temp_filesize)/1024/1024);
        }
        return resp;
    }

    public String getFeaturesFilesSize(String feature) {
        String resp = "";
        try {
            resp = OFRM.decrypt_message(GetServerResponse(
                    OFRM.server_getFeatureFilesSize, "&feature="+feature));
        } catch (IOException e) {
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (resp.contains("filesize:")) {
            String temp_filesize = resp.substring(resp.indexOf("filesize:")+9,resp.length()).toString();
            resp = String.valueOf(Integer.valueOf(temp_filesize)/1024/1024);
        }
        return resp;
    }



    public String GetAppLicenseText(String locale) throws Exception {
        String resp = "";
        try {
            resp = OFRM.decrypt_message(GetServerResponse(
                    OFRM.server_get_text_app, "&locale="
                            + OFRM.encrypt_message(locale)));
        } catch (IOException e) {
        }
        return resp;
    }

    /**
     * server_url here is a bare host plus API version; srv_prefix is added below.
     */
    public Integer GetServerLoad(String server_url) throws Exception {
        String resp = "";
        // 100 is the value used when the reply is empty, including when refuse_network blocks the
        // request. A non-numeric reply throws NumberFormatException to the caller.
        Integer result = 100;
        try {
            resp = OFRM.decrypt_message(GetServerResponseUnique(srv_prefix+server_url, OFRM.server_get_load, ""));
            if (!resp.isEmpty()) {
                result = Integer.valueOf(resp);
            }
        } catch (IOException e) {
        }
        return result;
    }

    public String GetDbLicenseText(String locale) throws Exception {
        String resp = "";
        try {
            resp = OFRM.decrypt_message(GetServerResponse(
                    OFRM.server_get_text_db, "&locale="
                            + OFRM.encrypt_message(locale)));
        } catch (IOException e) {
        }
        return resp;
    }

    /**
     * Must be able to cast Main_UI.thiscontext to an Activity, and dialog_download must already
     * exist when the runnable runs.
     */
    public void SetProgressMessage(final String DialogTitle, final String DialogMessage) {
        ((Activity) Main_UI.thiscontext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog_download.setTitle(DialogTitle);
                dialog_download.setMessage(DialogMessage);
                dialog_download.show();
            }
        });
    }

    /**
     * runOnUiThread posts the runnable when called from another thread, so dialog_download may
     * still be unset or the previous dialog just after this returns. On the UI thread it runs at
     * once.
     */
    public void StartProgressMessage(final String DialogTitle, final String DialogMessage) {
        ((Activity) Main_UI.thiscontext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProgressDialog new_dialog = new ProgressDialog(Main_UI.thiscontext);
                new_dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                new_dialog.setCancelable(false);
                new_dialog.setCanceledOnTouchOutside(false);
                // The new non-cancelable dialog replaces the shared field before it is shown.
                dialog_download = new_dialog;
                SetProgressMessage(DialogTitle, DialogMessage);
            }
        });
    }

    /**
     * CRC32 over the whole file, read in 1 KiB blocks. Any failure returns 0.
     */
    public Long hashFile(String file_path) {
        Long result = 0L;
        try {
            File f = new File(file_path);
            FileInputStream fin = new FileInputStream(f);
            CRC32 checksum = new CRC32();
            checksum.reset();
            int count;
            byte[] buffer = new byte[1024];
            while ((count = fin.read(buffer)) != -1) {
                checksum.update(buffer, 0, count);
            }
            fin.close();
            result = checksum.getValue();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Set by DownloadFile and by the No button of AskUserOnError. A retry reports its outcome
     * through this field, not through a return value.
     */
    public boolean LastDownloadResult = false;
    // the user's answer to the retry question: -1 while none, 1 for yes, 0 for no
    volatile int retry_answer = -1;
    /*
    Asks the user whether to download again and waits for the answer; a yes downloads the file
    again on this thread, and LastDownloadResult tells how that went.
     */
    void AskUserOnError(final String file_url, final String dest_dir, final String file_name) {
        // Reset before the dialog is posted, so an answer from an earlier question cannot end the
        // wait.
        retry_answer = -1;

        ((Activity) Main_UI.thiscontext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Yes only records the answer, and the retry then runs on the waiting thread. No
                // also marks the download as failed and closes the progress dialog.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                retry_answer = 1;
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                LastDownloadResult = false;
                                dialog_download.dismiss();
                                retry_answer = 0;
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(Main_UI.thiscontext);
                builder.setMessage(R.string.text_error_during_download).setCancelable(
                        false).setPositiveButton(R.string.yes,
                        dialogClickListener).setNegativeButton(R.string.no, dialogClickListener).show();
            }
        });
        // Blocks the calling thread, polling every 100 ms. It must not run on the UI thread,
        // because the dialog's click could then never be delivered. An interrupt ends the wait
        // with no answer, so no retry takes place.
        while (retry_answer == -1) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                break;
            }
        }
        if (retry_answer == 1) {
            // The nested call sends its own begin and end signals and sets LastDownloadResult; the
            // caller reads that field.
            DownloadFile(file_url, dest_dir, file_name);
        }
    }

    /**
     * Downloads file_url into dest_dir/dest_file_name while computing CRC32. Returns true on
     * success, or on a successful retry after a hash mismatch or I/O error. Returns false after a
     * refused retry, a malformed URL or a missing file.
     */
    public boolean DownloadFile(final String file_url, String dest_dir, String dest_file_name) {
        SignalServerDownloadBegin();
        LastDownloadResult = false;
        try {

            URL url = new URL(file_url);
            // This connection is used only for the length; url.openStream below opens a second
            // connection for the body.
            URLConnection conn = url.openConnection();
            conn.connect();
            int fileLength = conn.getContentLength();
            // Maximum is in KiB; an unknown length of -1 gives -1 / 1024 = 0 in Java integer
            // division.
            dialog_download.setMax(fileLength / 1024);

            // download the file
            InputStream input = url.openStream();

            File file = new File(dest_dir);
            if (!file.exists()) {
               // mkdir creates only the last directory, so dest_dir's parent must already exist.
               file.mkdir();
            }
            // An existing file with this name is overwritten.
            FileOutputStream output = new FileOutputStream(file + "/" + dest_file_name);

            byte data[] = new byte[1024];
            long total = 0;
            int count;
            CRC32 checksum=new CRC32();
            checksum.reset();
            download_progress = 0;
            total = 0;
            int tempProgress = 0;
            long lastUpdate = 0L;

            while ((count = input.read(data)) != -1) {
                total += count;
                // The int cast limits correct progress to files under 2 GiB.
                tempProgress = (int)total;

                if (tempProgress != download_progress) {
                    download_progress = tempProgress;
                    // Throttle progress updates to one per 100 ms
                    if (System.currentTimeMillis()-lastUpdate > 100) {
                        ((Activity) Main_UI.thiscontext).runOnUiThread(new Runnable() {
                            public void run() {
                                if (dialog_download != null) {
                                    dialog_download.setProgress(download_progress / 1024);
                                }
                            }
                        });
                        // The runnable reads download_progress when it runs, so the dialog may
                        // show a later count than at posting time.
                        lastUpdate = System.currentTimeMillis();
                    }
                }
                // The checksum covers exactly the bytes written, so it matches hashFile on the
                // finished file.
                checksum.update(data,0,count);
                output.write(data, 0, count);
            }
            input.close();
            output.close();
            // The long is compared below with the Long field by unboxing, so a numeric match is
            // required.
            lastdownloadhash = checksum.getValue();
            Log.d(OFRM.TAG,"Downloaded hash: "+lastdownloadhash);

            // a download that no prepare call gave a hash for is not checked
            if (filehash_on_server != null && lastdownloadhash != filehash_on_server) {
                OFRM.toastMessage("INVALID CHECKSUM, REDOWNLOAD!");
                // If the retry succeeds, LastDownloadResult is true and execution continues here
                // to close the dialog and report success.
                AskUserOnError(file_url, dest_dir, dest_file_name);
                if (!LastDownloadResult) {
                    SignalServerDownloadEnd();
                    return false;
                }
            }

            ((Activity) Main_UI.thiscontext).runOnUiThread(new Runnable() {
                public void run() {
                    if (dialog_download != null) {
                        dialog_download.dismiss();
                    }
                }
            });

            // Reached only after the loop finished and the hash matched or a retry succeeded.
            LastDownloadResult = true;
            // the hash was for this file alone
            filehash_on_server = null;
            SignalServerDownloadEnd();
            return true;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            // Other I/O errors, including a read failure in the middle of a stream, offer a retry.
            AskUserOnError(file_url, dest_dir, dest_file_name);
            if (!LastDownloadResult) {
                SignalServerDownloadEnd();
                return false;
            }
        }

        // Reached after the two quiet failures, which leave false, or after a successful retry
        // from the IOException branch, which leaves true.
        SignalServerDownloadEnd();
        return LastDownloadResult;
    }

    /**
     * Returns true only when a network is connected and a GET to url answers with HTTP 200 within
     * a 600 ms connect timeout. On M and later the URL must be https, or the cast throws
     * ClassCastException, which is not caught here.
     */
    public boolean isHostReachable(String url){
        ConnectivityManager connectivityManager =
                (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isConnected()) {
            try {
                URL pingURL = new URL(url);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    HttpsURLConnection urlc = (HttpsURLConnection) pingURL.openConnection();
                    urlc.setRequestProperty("User-Agent", "Explorer application");
                    urlc.setRequestProperty("Connection", "close");
                    urlc.setConnectTimeout(600);   //millis
                    urlc.connect();
                    // Any status other than 200, including redirects, counts as unreachable.
                    return (urlc.getResponseCode() == 200);

                } else {
                    HttpURLConnection urlc = (HttpURLConnection) pingURL.openConnection();
                    urlc.setRequestProperty("User-Agent", "Explorer application");
                    urlc.setRequestProperty("Connection", "close");
                    urlc.setConnectTimeout(600);   //millis
                    urlc.connect();
                    return (urlc.getResponseCode() == 200);
                }
            } catch (IOException e) {
                Log.e(OFRM.TAG, e.getMessage());
            }
        }
        return false;
    }

    /**
     * Fetches contacts.txt through DownloadFile, so the progress dialog must exist, and a hash
     * from an earlier prepare call still pending would be checked against this file.
     */
    public void getServerList() {
        Log.d(OFRM.TAG,"NetworkIO: Path: "+OFRM.Path);
        Log.d(OFRM.TAG,"NetworkIO: ServerUrl: "+OFRM.server_url+"/contacts.txt");
        // The file is stored in the app's data directory.
        DownloadFile(OFRM.server_url + "/contacts.txt", ctx.getApplicationInfo().dataDir, "contacts.txt");
    }

    /**
     * Returns true whenever the request does not throw; the server reply is not inspected.
     */
    public boolean NetGroupCreate(String GroupName, String PilotName, String GroupPass) throws Exception {

            String additional_parameters = "&groupname=" + OFRM.encrypt_message(GroupName)+"&grouppass="+OFRM.encrypt_message(GroupPass)+"&name="+OFRM.encrypt_message(PilotName);
            String response = OFRM.decrypt_message(GetServerResponse(OFRM.server_NetGroupCreate, additional_parameters));
            Log.d(OFRM.TAG,"NETGROUP: join/create "+PilotName+" to group "+GroupName);
            return true;

    }

    public void NetGroupJoin(String GroupName, String PilotName, String GroupPass) throws Exception {

        String additional_parameters = "&groupname=" + OFRM.encrypt_message(GroupName)+"&grouppass="+OFRM.encrypt_message(GroupPass)+"&name="+OFRM.encrypt_message(PilotName);
        String response = OFRM.decrypt_message(GetServerResponse(OFRM.server_NetGroupJoin, additional_parameters));
        Log.d(OFRM.TAG,"NETGROUP: join/create "+PilotName+" to group "+GroupName);

    }

    public void NetGroupQuit(String GroupName, String PilotName, String GroupPass) throws Exception {

        String additional_parameters = "&groupname=" + OFRM.encrypt_message(GroupName)+"&grouppass="+OFRM.encrypt_message(GroupPass)+"&name="+OFRM.encrypt_message(PilotName);
        String response = OFRM.decrypt_message(GetServerResponse(OFRM.server_NetGroupQuit, additional_parameters));
        Log.d(OFRM.TAG,"NETGROUP: quit of "+PilotName+" by group "+GroupName);

    }

    public boolean NetGroupUpdateMyPosition(String GroupName, String PilotName, String GroupPass, Double lat, Double lon, Double alt, Float bearing) throws Exception {

        String additional_parameters = "&groupname=" + OFRM.encrypt_message(GroupName)+"&grouppass="+OFRM.encrypt_message(GroupPass)+"&name="+OFRM.encrypt_message(PilotName);
        // Coordinates and bearing are sent as plain toString text; a null argument throws
        // NullPointerException.
        additional_parameters = additional_parameters + "&lat="+lat.toString()+"&lon="+lon.toString()+"&alt="+alt.toString()+"&bearing="+bearing.toString();
        String response = OFRM.decrypt_message(GetServerResponse(OFRM.server_NetGroupUpdateMyPosition, additional_parameters));
        Log.d(OFRM.TAG,"NETGROUP: update position of "+PilotName+" in group "+GroupName+" by lat:"+lat.toString()+",lon:"+lon.toString()+",alt:"+alt.toString()+",bearing:"+bearing.toString());
        return true;

    }

    /**
     * Sends the same command as NetGroupFetchPositionsAll with an added encrypted "other" field;
     * the reply is decrypted and discarded.
     */
    public void NetGroupFetchPositionsInd(String GroupName, String PilotName, String GroupPass, String OtherName) throws Exception {

        String additional_parameters = "&groupname=" + OFRM.encrypt_message(GroupName)+"&grouppass="+OFRM.encrypt_message(GroupPass)+"&name="+OFRM.encrypt_message(PilotName);
        additional_parameters = additional_parameters + "&other=" + OFRM.encrypt_message(OtherName);
        OFRM.decrypt_message(GetServerResponse(OFRM.server_NetGroupFetchPosAll, additional_parameters));

    }

    public void NetGroupFetchPositionsAll(String GroupName, String PilotName, String GroupPass) throws Exception {

        String additional_parameters = "&groupname=" + OFRM.encrypt_message(GroupName)+"&grouppass="+OFRM.encrypt_message(GroupPass)+"&name="+OFRM.encrypt_message(PilotName);
        OFRM.decrypt_message(GetServerResponse(OFRM.server_NetGroupFetchPosAll, additional_parameters));

    }

    /**
     * Usable bytes on the volume that holds the app's files directory.
     */
    public Long getFreeSpaceInternal() {
        File f = ctx.getFilesDir();
        return f.getUsableSpace();
    }

    /**
     * Every exception is swallowed and the log line is written either way, so callers get no
     * signal of failure.
     */
    public void UploadTelemetryValue(String user, String key, String value) {
        String srv_responce = "";
        try {
            String additional_parameters = "&user=" + OFRM.encrypt_message(user)+"&key="+OFRM.encrypt_message(key)+"&value="+OFRM.encrypt_message(value);
            srv_responce = OFRM.decrypt_message(GetServerResponse(OFRM.server_Telemetry_UploadValue, additional_parameters));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(OFRM.TAG,"TELEMETRY: upload to user "+user+" key "+key+" value :"+value);
        return;
    }

    /**
     * Returns "" when the request fails.
     */
    public String DownloadTelemetryValue(String user, String key) {
        String srv_responce = "";
        try {
            String additional_parameters = "&user=" + OFRM.encrypt_message(user)+"&key="+OFRM.encrypt_message(key);
            srv_responce = OFRM.decrypt_message(GetServerResponse(OFRM.server_Telemetry_DownloadValue, additional_parameters));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(OFRM.TAG,"TELEMETRY: download for user "+user+" key "+key+" value :"+srv_responce);
        return srv_responce;
    }

    /**
     * The four Signal methods send a command with no parameters and return the decrypted reply, or
     * "" on any exception; callers in this class ignore that reply.
     */
    public String SignalServerPrepareBegin() {
    String srv_responce = "";
        try {
            srv_responce = OFRM.decrypt_message(GetServerResponse(OFRM.server_signal_prepare_begin, ""));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return srv_responce;
    }

    public String SignalServerPrepareEnd() {
        String srv_responce = "";
        try {
            srv_responce = OFRM.decrypt_message(GetServerResponse(OFRM.server_signal_prepare_end, ""));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return srv_responce;
    }

    public String SignalServerDownloadBegin() {
        String srv_responce = "";
        try {
            srv_responce = OFRM.decrypt_message(GetServerResponse(OFRM.server_signal_download_begin, ""));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return srv_responce;
    }

    public String SignalServerDownloadEnd() {
        String srv_responce = "";
        try {
            srv_responce = OFRM.decrypt_message(GetServerResponse(OFRM.server_signal_download_end, ""));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return srv_responce;
    }

    /**
     * Picks the first name in OFRM.Server_Names whose load is below Server_Load_High and sets
     * OFRM.server_url to prefix + name + "/" + api_version. With a limit of 80 and loads 95 then
     * 30, the second server is chosen.
     */
    public String chooseServer(){
        String result = OFRM.Server_Names[0];
        Integer load;
        // On the beta channel the beta URL is returned but OFRM.server_url is left unchanged.
        if (OFRM.beta_channel) {
            return OFRM.server_url_beta_ssl;
        }
        int i = 0;
        do {
            try {
                load = GetServerLoad(OFRM.Server_Names[i]+"/"+OFRM.api_version);
            } catch (Exception e) {
                // A load query that throws counts as load 0, so that server is chosen at once.
                load = 0;
                e.printStackTrace();
            }
            if (load < OFRM.Server_Load_High) {
                String serv = srv_prefix+OFRM.Server_Names[i]+"/"+OFRM.api_version;
                Log.d(OFRM.TAG,"Server load: Chosen server: "+serv);
                OFRM.server_url = serv;
                return serv;
            }
            i++;
        } while (i < OFRM.Server_Names.length);
        // When every server is at or above the limit, the first name is used. The return value is
        // then the bare name rather than the full URL, unlike the in-loop return.
        OFRM.server_url = srv_prefix+result+"/"+OFRM.api_version;
        Log.d(OFRM.TAG,"Chosen server: "+result);
        return result;
    }

    /**
     * Device ID and code are XOR-encoded with crypt_key only, not passed through encrypt_message.
     * Returns "" on failure.
     */
    public String GetAC(String ac_code) {
        String srv_responce = "";
        try {
            String additional_parameters = "&d=" + crypt_key(OFRM.DeviceID) + "&c=" + crypt_key(ac_code);
            srv_responce = OFRM.decrypt_message(GetServerResponseUnique(OFRM.server_url, OFRM.server_getAC, additional_parameters));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return srv_responce;
    }

    /**
     * Same device encoding as GetAC, sent to the current OFRM.server_url.
     */
    public String GetTrial() {
        String srv_responce = "";
        try {
            String additional_parameters = "&d=" + crypt_key(OFRM.DeviceID);
            srv_responce = OFRM.decrypt_message(GetServerResponseUnique(OFRM.server_url, OFRM.server_gettrial, additional_parameters));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return srv_responce;
    }

    /**
     * Sends the exception text, routine name and coordinates, each encrypted. Failures are only
     * printed, so reporting never throws to the caller.
     */
    public void UploadException(Exception e, String routine, double lat, double lon) {
        try {
            String additional_parameters = "&exception=" + OFRM.encrypt_message(e.toString()) + "&routine=" + OFRM.encrypt_message(routine) + "&lat=" + OFRM.encrypt_message(String.valueOf(lat)) + "&lon=" + OFRM.encrypt_message(String.valueOf(lon));
            String srv_responce = OFRM.decrypt_message(GetServerResponse(OFRM.server_Upload_Exception, additional_parameters));
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * These methods return fixed values without any network access.
     */
    public boolean CheckForBroadcastMessage() {
        return false;
    }

    public String GetBroadcastMessage() {
        return "";
    }

    public String GetLastMessage() throws Exception {
        return "";
    }

    public String GetLastMessageNewInstall() throws Exception {
        return "";
    }

    public boolean getServerShake() {
        return true;
    }

}
