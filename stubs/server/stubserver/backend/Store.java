// Stands in for the app's backend: the in-memory state the backend stand-in works on.
package stubserver.backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Everything the backend knows, in memory: users and their sessions, teachers, textbooks, courses with
 * their timetable and live lesson, classes (班级), chat rooms, private messages, practice chats, videos,
 * income, orders. Times are Unix seconds. Every access goes through BackendServer under one lock.
 */
final class Store {

    /**
     * Wall-clock seconds. Read through java.time, not System.currentTimeMillis, which Robolectric
     * swaps for its paused test clock in the classes it loads; the app's Calendar reads the real clock.
     */
    static long now() {
        return java.time.Instant.now().getEpochSecond();
    }

    static final class User {
        int id;
        String mobile = "";
        String password = "";
        String nickname = "";
        int gender;
        String avatar = "";
        String birthday = "";
        String job = "";
        String signature = "";
        int provId;
        int cityId;
        String provName = "";
        String cityName = "";
        int userType;               // 0 normal, 1 teacher, 2 student (paid a course), 3 admin
        long vipExpire;
        float cost;                 // money paid so far
        int trials = 3;             // free trial lessons left
        String inviteCode = "";
        int coach;                  // 1 = takes 陪练 requests
        String snsId = "";
        String snsType = "";
        String snsToken = "";
        String token = "";          // current session (SY_token)
        String pushCid = "";
        int chatMinutes;            // practice time left
        int credit;                 // chatcredit count (coaches)
        long addTime;
        long lastLogin;
        String refusedDay = "";     // day of "no more invites today"
        long fansSeen;              // when the fans list was last read
        final Set<Integer> trialCourses = new HashSet<Integer>();
        final Map<Integer, Long> follows = new LinkedHashMap<Integer, Long>();   // followed user id -> since

        String uid() {
            return String.valueOf(id);
        }

        boolean vip() {
            return vipExpire > now();
        }
    }

    static final class Teacher {
        int id;
        User user;
        String name = "";
        String desc = "";
        long addTime;
    }

    static final class Textbook {
        int id;
        String name;
        int price;
        final List<Chapter> chapters = new ArrayList<Chapter>();
    }

    static final class Chapter {
        int id;
        Textbook textbook;
        int position;
        String title;
        String zip = "";
        final List<Section> sections = new ArrayList<Section>();
    }

    static final class Section {
        int id;
        Chapter chapter;
        int position;
        String title;
        String voice = "";
        int voiceDuration;
        int likeCount;
        int shareCount;
        long addTime;
        final Set<Integer> learners = new HashSet<Integer>();
        final List<Sentence> sentences = new ArrayList<Sentence>();
    }

    static final class Sentence {
        int id;
        Section section;
        int position;
        String content;
        String dialect;
        String voice = "";
        long addTime;
    }

    /** One lesson of a course's timetable: one chapter, on one day. */
    static final class Hour {
        int id;
        Course course;
        Chapter chapter;
        long day;                   // the day at 00:00
        int status;                 // 1 = given
        long addTime;
        final Map<Integer, Integer> rates = new HashMap<Integer, Integer>();    // user id -> 1..5

        long start() {
            return day + course.startHour * 3600L + course.startMin * 60L;
        }

        long endAt;                 // an earlier end a test has set (0 = none)

        long end() {
            return endAt > 0 ? endAt : start() + course.duration * 60L;
        }
    }

    static final class Signup {
        int id;
        User user;
        float paid;
        long addTime;
    }

    static final class Course {
        int id;
        Teacher teacher;
        Textbook textbook;
        String title;
        String desc = "";
        int price;
        int singlePrice;
        int courseType;             // 1 = 1v1, 0 = 1vM
        int langType;
        int startHour;
        int startMin;
        int duration = 60;          // minutes
        int maxSign = 30;
        long addTime;
        int room;                   // voice room number
        ClassGroup group;
        final List<Hour> hours = new ArrayList<Hour>();
        final Map<Integer, Signup> signups = new LinkedHashMap<Integer, Signup>();
        // the live lesson
        Hour running;
        long classStart;
        Section section;            // chosen by the teacher; null = first of the lesson's chapter
        final Map<Integer, int[]> bans = new HashMap<Integer, int[]>();        // user id -> {chat, voice}
        final Set<Integer> kicked = new HashSet<Integer>();
        final Set<Integer> present = new LinkedHashSet<Integer>();
        final Map<Integer, Set<Integer>> previews = new HashMap<Integer, Set<Integer>>();
    }

    static final class Member {
        int id;
        User user;
        int role;                   // 0 student, 10 teacher
        long addTime;
        int unreads;
    }

    static final class ClassMsg {
        int id;
        User user;
        String content = "";
        String voice = "";
        int duration;
        long addTime;
    }

    /** A class (班级): the students of a course and their teacher, with a message board. */
    static final class ClassGroup {
        int id;
        Course course;
        User owner;
        String name;
        long addTime;
        boolean banAll;
        final Map<Integer, Member> members = new LinkedHashMap<Integer, Member>();
        final List<ClassMsg> messages = new ArrayList<ClassMsg>();
    }

    static final class ChannelMember {
        int id;
        User user;
        long addTime;
        boolean banChat;
        boolean banVoice;
    }

    static final class Channel {
        int id;
        User owner;
        String name;
        String notice = "";
        String img = "";
        String bgImg = "";
        String password = "";
        String mobile = "";
        String qq = "";
        int tagId;
        String tagName = "";
        int maxCount = 100;
        int status = 1;
        long addTime;
        int room;
        final Map<Integer, ChannelMember> members = new LinkedHashMap<Integer, ChannelMember>();
        final Set<Integer> kicked = new HashSet<Integer>();
    }

    static final class Pm {
        int id;
        User from;
        User to;
        String msg = "";
        String voice = "";
        int duration;
        long ts;
        boolean read;
    }

    /** A practice chat (对练/陪练): one inviter, the invited users, at most one who accepts. */
    static final class Chat {
        int id;
        User inviter;
        User accepter;
        Section section;
        int room;
        boolean coach;
        boolean cancelled;
        boolean open;               // from a search for a partner: another learner searching takes it
        long addTime;
        final List<User> invited = new ArrayList<User>();
    }

    static final class Comment {
        int id;
        Video video;
        User user;
        User toUser;
        int toCommentId;
        String content = "";
        String img = "";
        String voice = "";
        long addTime;
    }

    static final class Video {
        int id;
        String url;
        String title;
        String img;
        long addTime;
        long updateTime;
        int views;
        final Set<Integer> favs = new LinkedHashSet<Integer>();
        final Map<Integer, Integer> shares = new HashMap<Integer, Integer>();   // share type -> count
        final List<Comment> comments = new ArrayList<Comment>();
    }

    static final class Income {
        int id;
        User user;
        int type;                   // 1 course sign-up, 2 invite reward
        String desc;
        float balance;
        long addTime;
    }

    static final class Order {
        String no;
        User user;
        int payType;                // 0 course, 1 VIP, 3 course (new), 9 chat time
        Course course;
        User inviter;
        String mobile = "";
        float money;
        int vipMonths;
        int chatMinutes;
        String subject;
        boolean paid;
        long addTime;
    }

    static final class Banner {
        int type;
        int redirectId;
        String img;
        String url = "";
    }

    /** A 陪练 time package. */
    static final class Package {
        int type;
        int minutes;
        int price;
    }

    static final class AuthCode {
        String code;
        long expire;
    }

    // ---- state ----
    final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
    final Map<String, User> tokens = new HashMap<String, User>();
    final Map<String, User> oldTokens = new HashMap<String, User>();
    final Map<String, AuthCode> authCodes = new HashMap<String, AuthCode>();
    final Map<Integer, Teacher> teachers = new LinkedHashMap<Integer, Teacher>();
    final Map<Integer, Textbook> textbooks = new LinkedHashMap<Integer, Textbook>();
    final Map<Integer, Course> courses = new LinkedHashMap<Integer, Course>();
    final Map<Integer, ClassGroup> groups = new LinkedHashMap<Integer, ClassGroup>();
    final Map<Integer, Channel> channels = new LinkedHashMap<Integer, Channel>();
    final List<Pm> pms = new ArrayList<Pm>();
    final Map<Integer, Chat> chats = new LinkedHashMap<Integer, Chat>();
    final Map<Integer, Video> videos = new LinkedHashMap<Integer, Video>();
    final List<Income> incomes = new ArrayList<Income>();
    final Map<String, Order> orders = new LinkedHashMap<String, Order>();
    final List<Banner> banners = new ArrayList<Banner>();
    final List<Package> packages = new ArrayList<Package>();
    final Map<Integer, Integer> vipPrices = new LinkedHashMap<Integer, Integer>();   // months -> yuan
    final List<Map<String, String>> teacherApplications = new ArrayList<Map<String, String>>();
    final List<Map<String, String>> channelApplications = new ArrayList<Map<String, String>>();
    final List<Map<String, String>> feedbacks = new ArrayList<Map<String, String>>();
    final List<Map<String, String>> reports = new ArrayList<Map<String, String>>();
    final Map<Integer, String> provinces = new HashMap<Integer, String>();
    final Map<Integer, String> cities = new HashMap<Integer, String>();

    // the practice topics (陪练/对练, self-study) and the course quick-apply sells
    Textbook practiceBook;
    Course quickCourse;

    // startup settings
    int inviteMoney = 20;
    int proxyPrice = 10;
    int lastVersion = 1;
    String lastVersionName = "1.0";
    String appUrl = "";
    String updateContent = "";
    final List<String> startImgs = new ArrayList<String>();
    String mvUrl = "";
    String mvStartImg = "";

    private int nextId = 1;
    private int nextUserId = 10001;
    private int nextRoom = 1;
    private int nextOrder = 1;

    int id() {
        return nextId++;
    }

    int room() {
        return nextRoom++;
    }

    String orderNo() {
        return String.format("%d%06d", now(), nextOrder++);
    }

    User addUser(String mobile, String password, String nickname, int gender) {
        User u = new User();
        u.id = nextUserId++;
        u.mobile = mobile;
        u.password = password;
        u.nickname = nickname;
        u.gender = gender;
        u.addTime = now();
        u.inviteCode = Integer.toString(u.id * 7919 % 1000000 + 100000, 36).toUpperCase();
        users.put(u.id, u);
        return u;
    }

    User user(String uid) {
        try {
            return users.get(Integer.parseInt(uid.trim()));
        } catch (RuntimeException e) {
            return null;
        }
    }

    User userByMobile(String mobile) {
        for (User u : users.values()) {
            if (u.mobile.length() > 0 && u.mobile.equals(mobile)) {
                return u;
            }
        }
        return null;
    }

    User userByNickname(String nickname) {
        for (User u : users.values()) {
            if (u.nickname.equals(nickname)) {
                return u;
            }
        }
        return null;
    }

    User userByInviteCode(String code) {
        for (User u : users.values()) {
            if (u.inviteCode.equalsIgnoreCase(code)) {
                return u;
            }
        }
        return null;
    }

    Teacher teacherOf(User u) {
        for (Teacher t : teachers.values()) {
            if (t.user == u) {
                return t;
            }
        }
        return null;
    }

    Section section(int id) {
        for (Textbook b : textbooks.values()) {
            for (Chapter c : b.chapters) {
                for (Section s : c.sections) {
                    if (s.id == id) {
                        return s;
                    }
                }
            }
        }
        return null;
    }

    Chapter chapter(int id) {
        for (Textbook b : textbooks.values()) {
            for (Chapter c : b.chapters) {
                if (c.id == id) {
                    return c;
                }
            }
        }
        return null;
    }

    Hour hour(int id) {
        for (Course c : courses.values()) {
            for (Hour h : c.hours) {
                if (h.id == id) {
                    return h;
                }
            }
        }
        return null;
    }

    /** A course's class (班级): its teacher, then each student who signs up. */
    ClassGroup addGroup(Course c, String name) {
        ClassGroup g = new ClassGroup();
        g.id = id();
        g.course = c;
        g.owner = c.teacher.user;
        g.name = name;
        g.addTime = c.addTime;
        c.group = g;
        groups.put(g.id, g);
        addMember(g, c.teacher.user, 10);
        return g;
    }

    void addMember(ClassGroup g, User u, int role) {
        if (!g.members.containsKey(u.id)) {
            Member m = new Member();
            m.id = id();
            m.user = u;
            m.role = role;
            m.addTime = now();
            g.members.put(u.id, m);
        }
    }

    /** Signs a user up to a course: into its class, and a normal user becomes a student. */
    Signup signUp(User u, Course c, float paid) {
        Signup sign = new Signup();
        sign.id = id();
        sign.user = u;
        sign.paid = paid;
        sign.addTime = now();
        c.signups.put(u.id, sign);
        if (c.group != null) {
            addMember(c.group, u, 0);
        }
        if (u.userType == 0) {
            u.userType = 2;
        }
        return sign;
    }

    /** 0 not following, 1 a follows b, 2 both follow each other. */
    int favType(User a, User b) {
        if (a == null || b == null || !a.follows.containsKey(b.id)) {
            return 0;
        }
        return b.follows.containsKey(a.id) ? 2 : 1;
    }

    /** Average rating of a teacher's lessons, 5 when nobody has rated yet. */
    int rate(Teacher t) {
        int sum = 0;
        int count = rateCount(t);
        for (Course c : courses.values()) {
            if (c.teacher == t) {
                for (Hour h : c.hours) {
                    for (int r : h.rates.values()) {
                        sum += r;
                    }
                }
            }
        }
        return count == 0 ? 5 : Math.round((float) sum / count);
    }

    int rateCount(Teacher t) {
        int count = 0;
        for (Course c : courses.values()) {
            if (c.teacher == t) {
                for (Hour h : c.hours) {
                    count += h.rates.size();
                }
            }
        }
        return count;
    }

    int studentCount(Teacher t) {
        Set<Integer> ids = new HashSet<Integer>();
        for (Course c : courses.values()) {
            if (c.teacher == t) {
                ids.addAll(c.signups.keySet());
            }
        }
        return ids.size();
    }
}
