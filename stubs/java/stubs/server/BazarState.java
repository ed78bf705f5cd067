// Stands in for the Bazar.KG backend's storage: the catalogue read from stubs/data/catalogue.json and, in memory,
// the users, tokens, stars, comments and marks shared by HttpStandIn and BinaryStandIn.
package stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BazarState {

    public static class Account {
        public String oid, name, mail, password, token, avatar /*file name or null*/;
        public byte[] avatarBytes;
        public int network;
        public long externalId;
        public String photoUrl;
    }

    public static class CommentRecord {
        public String text, userOid, orgOid;
        public Date date;
    }

    private static final String PASSWORD_CHARS = "abcdefghijkmnpqrstuvwxyz23456789";

    private final File dataDir;
    private final List<JsonNode> organizations = new ArrayList<>();
    private final List<JsonNode> markets = new ArrayList<>();
    private final List<String> countries = new ArrayList<>();
    private final List<JsonNode> maps = new ArrayList<>();

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private final Map<String, Map<String, Integer>> stars = new HashMap<>();
    private final List<CommentRecord> comments = new ArrayList<>();
    private final Map<String, Integer> marks = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final int oidTime = (int) (System.currentTimeMillis() / 1000);
    private int oidCounter;

    private BazarState(File dataDir) {
        this.dataDir = dataDir;
    }

    public static BazarState load(File dataDir) throws IOException {
        BazarState state = new BazarState(dataDir);
        JsonNode root = new ObjectMapper().readTree(new File(dataDir, "catalogue.json"));
        root.path("organizations").forEach(state.organizations::add);
        root.path("markets").forEach(state.markets::add);
        root.path("countries").forEach(c -> state.countries.add(c.asText()));
        root.path("maps").forEach(state.maps::add);
        return state;
    }

    public File dataDir() {
        return dataDir;
    }

    public List<JsonNode> organizations() {
        return Collections.unmodifiableList(organizations);
    }

    public List<JsonNode> organizations(String category) {
        List<JsonNode> result = new ArrayList<>();
        for (JsonNode organization : organizations) {
            if (organization.path("category").asText().equals(category)) {
                result.add(organization);
            }
        }
        return result;
    }

    public JsonNode organizationByOid(String oid) {
        for (JsonNode organization : organizations) {
            if (organization.path("_id").path("$oid").asText().equals(oid)) {
                return organization;
            }
        }
        return null;
    }

    public JsonNode organizationById(long id) {
        for (JsonNode organization : organizations) {
            if (organization.path("id").asLong() == id) {
                return organization;
            }
        }
        return null;
    }

    public List<JsonNode> markets() {
        return Collections.unmodifiableList(markets);
    }

    public List<String> countries() {
        return Collections.unmodifiableList(countries);
    }

    public List<JsonNode> maps() {
        return Collections.unmodifiableList(maps);
    }

    public synchronized Account register(String name, String mail, String password, byte[] avatar) {
        if (byMail(mail) != null) {
            return null;
        }
        Account account = new Account();
        account.oid = newOid();
        account.name = name;
        account.mail = mail == null ? null : mail.trim();
        account.password = password;
        setAvatar(account, avatar);
        accounts.put(account.oid, account);
        return account;
    }

    public synchronized String login(String mail, String password) {
        Account account = byMail(mail);
        if (account == null || account.password == null || !account.password.equals(password)) {
            return null;
        }
        return giveToken(account);
    }

    public synchronized Account byToken(String token) {
        return token == null ? null : tokens.get(token);
    }

    public synchronized Account byId(String oid) {
        return oid == null ? null : accounts.get(oid);
    }

    /** The account whose avatar is stored under this file name, or null. */
    public synchronized Account byAvatar(String file) {
        for (Account account : accounts.values()) {
            if (file.equals(account.avatar)) {
                return account;
            }
        }
        return null;
    }

    public synchronized Account loginExternal(int network, long externalId, String login, String email, String firstName,
                                              String lastName, String phone, String photoUrl) {
        Account account = null;
        for (Account a : accounts.values()) {
            if (a.network == network && a.externalId == externalId) {
                account = a;
                break;
            }
        }
        if (account == null) {
            account = new Account();
            account.oid = newOid();
            account.network = network;
            account.externalId = externalId;
            accounts.put(account.oid, account);
        }
        String name = ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
        if (name.isEmpty()) {
            name = login;
        }
        if (name != null && !name.isEmpty()) {
            account.name = name;
        }
        if (email != null && !email.isEmpty()) {
            account.mail = email;
        }
        if (photoUrl != null && !photoUrl.isEmpty()) {
            account.photoUrl = photoUrl;
        }
        giveToken(account);
        return account;
    }

    public synchronized boolean update(String token, String name, String mail, String password, byte[] avatar) {
        Account account = byToken(token);
        if (account == null) {
            return false;
        }
        if (mail != null && !mail.isEmpty()) {
            Account owner = byMail(mail);
            if (owner != null && owner != account) {
                return false;
            }
            account.mail = mail.trim();
        }
        if (name != null && !name.isEmpty()) {
            account.name = name;
        }
        if (password != null && !password.isEmpty()) {
            account.password = password;
        }
        if (avatar != null && avatar.length > 0) {
            setAvatar(account, avatar);
        }
        return true;
    }

    public synchronized boolean resetPassword(String mail) {
        Account account = byMail(mail);
        if (account == null) {
            return false;
        }
        StringBuilder password = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            password.append(PASSWORD_CHARS.charAt(random.nextInt(PASSWORD_CHARS.length())));
        }
        account.password = password.toString();
        return true;
    }

    public synchronized void putStar(String orgOid, String token, int value) {
        Account account = byToken(token);
        if (account == null || value < 1 || value > 3) {
            return;
        }
        stars.computeIfAbsent(orgOid, k -> new HashMap<>()).put(account.oid, value);
    }

    public synchronized double averageStar(String orgOid) {
        Map<String, Integer> byUser = stars.get(orgOid);
        if (byUser == null || byUser.isEmpty()) {
            return 0.0;
        }
        double sum = 0;
        for (int value : byUser.values()) {
            sum += value;
        }
        return sum / byUser.size();
    }

    public synchronized Integer myStar(String orgOid, String token) {
        Account account = byToken(token);
        Map<String, Integer> byUser = stars.get(orgOid);
        if (account == null || byUser == null) {
            return null;
        }
        return byUser.get(account.oid);
    }

    public synchronized CommentRecord addComment(String orgOid, String token, String text) {
        Account account = byToken(token);
        if (account == null) {
            return null;
        }
        CommentRecord comment = new CommentRecord();
        comment.text = text;
        comment.userOid = account.oid;
        comment.orgOid = orgOid;
        comment.date = new Date();
        comments.add(comment);
        return comment;
    }

    public synchronized List<CommentRecord> comments(String orgOid) {
        List<CommentRecord> result = new ArrayList<>();
        for (int i = comments.size() - 1; i >= 0; i--) {
            if (comments.get(i).orgOid.equals(orgOid)) {
                result.add(comments.get(i));
            }
        }
        return result;
    }

    public synchronized void addMark(String orgOid, String token) {
        if (byToken(token) != null) {
            marks.merge(orgOid, 1, Integer::sum);
        }
    }

    public synchronized int marks(String orgOid) {
        return marks.getOrDefault(orgOid, 0);
    }

    private Account byMail(String mail) {
        if (mail == null) {
            return null;
        }
        for (Account account : accounts.values()) {
            if (mail.trim().equalsIgnoreCase(account.mail)) {
                return account;
            }
        }
        return null;
    }

    private String giveToken(Account account) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        account.token = hex(bytes);
        tokens.put(account.token, account);
        return account.token;
    }

    private void setAvatar(Account account, byte[] avatar) {
        if (avatar == null || avatar.length == 0) {
            return;
        }
        account.avatar = newOid() + imageExtension(avatar);
        account.avatarBytes = avatar.clone();
    }

    private String newOid() {
        return String.format("%08x%016x", oidTime, 0x5a5a000000000000L + ++oidCounter);
    }

    private static String imageExtension(byte[] image) {
        if (image.length > 3 && (image[0] & 0xff) == 0x89 && image[1] == 'P' && image[2] == 'N' && image[3] == 'G') {
            return ".png";
        }
        if (image.length > 2 && (image[0] & 0xff) == 0xff && (image[1] & 0xff) == 0xd8) {
            return ".jpg";
        }
        if (image.length > 2 && image[0] == 'G' && image[1] == 'I' && image[2] == 'F') {
            return ".gif";
        }
        return ".img";
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            s.append(String.format("%02x", b));
        }
        return s.toString();
    }
}
