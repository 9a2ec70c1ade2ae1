// Stands in for the app's backend: the data the backend stand-in starts with, all of it here.
package stubserver.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import stubserver.backend.Store.Banner;
import stubserver.backend.Store.Channel;
import stubserver.backend.Store.Chapter;
import stubserver.backend.Store.ClassGroup;
import stubserver.backend.Store.ClassMsg;
import stubserver.backend.Store.Comment;
import stubserver.backend.Store.Course;
import stubserver.backend.Store.Hour;
import stubserver.backend.Store.Package;
import stubserver.backend.Store.Pm;
import stubserver.backend.Store.Section;
import stubserver.backend.Store.Sentence;
import stubserver.backend.Store.Teacher;
import stubserver.backend.Store.Textbook;
import stubserver.backend.Store.User;
import stubserver.backend.Store.Video;

/**
 * Seed data. Accounts (password 123456 for all):
 * 13800000001 张老师 (teacher, also a 陪练 coach), 13800000002 小明 (new user, 3 free trials, no practice time),
 * 13800000003 小红 (paid student of course 1, 30 minutes of practice time), 13800000004 阿强 (learner, 1 trial,
 * 10 minutes). Course 1 has a lesson that began 10 minutes ago (lesson time, not started yet) and two more
 * weekly; course 2 opens for sign-up, first lesson in 3 days. Each course has its class (班级); course 1's holds
 * 张老师 and 小红 with two messages. One chat room (owner 张老师), three videos (the second with two pages of comments), banners, practice topics.
 * Media (avatars, voices, videos, chapter zips) is served by the server itself under /media/.
 */
final class Seed {

    static final String PASSWORD = "123456";

    private Seed() {
    }

    static void seed(BackendServer server, Store st) {
        long now = Store.now();
        loadCities(st);

        // users
        User teacherUser = st.addUser("13800000001", PASSWORD, "张老师", 0);
        teacherUser.userType = 1;
        teacherUser.coach = 1;
        teacherUser.avatar = server.media("avatar_teacher.png", png(0xE5735C));
        teacherUser.provId = 11;
        teacherUser.provName = "上海";
        teacherUser.cityName = "上海";
        User xiaoming = st.addUser("13800000002", PASSWORD, "小明", 1);
        xiaoming.avatar = server.media("avatar_xiaoming.png", png(0x4A90D9));
        User xiaohong = st.addUser("13800000003", PASSWORD, "小红", 0);
        xiaohong.avatar = server.media("avatar_xiaohong.png", png(0xD94A8C));
        xiaohong.chatMinutes = 30;
        User aqiang = st.addUser("13800000004", PASSWORD, "阿强", 1);
        aqiang.avatar = server.media("avatar_aqiang.png", png(0x5CB85C));
        aqiang.trials = 1;
        aqiang.chatMinutes = 10;

        Teacher teacher = new Teacher();
        teacher.id = st.id();
        teacher.user = teacherUser;
        teacher.name = "张文";
        teacher.desc = "土生土长的上海人，教上海话十年，讲课生动有趣。";
        teacher.addTime = now - 86400 * 100;
        st.teachers.put(teacher.id, teacher);

        // textbooks: {chapter, {section, {普通话, 上海话}...}...}
        Textbook book = textbook(server, st, "上海话入门", 498, new String[][][] {
                {{"问候与介绍"},
                        {"侬好", "你好", "侬好", "你吃过饭了吗", "侬饭吃过了伐"},
                        {"自我介绍", "我是上海人", "我是上海人", "我叫小明", "我叫小明"}},
                {{"数字与购物"},
                        {"数数字", "一二三", "一两三", "十块钱", "十块洋钿"},
                        {"买小菜", "这个多少钱", "搿只几钿", "便宜一点", "便宜一眼"}},
                {{"问路与交通"},
                        {"问路", "请问地铁站在哪里", "请问地铁站辣辣啥地方", "往前走", "一直朝前走"},
                        {"乘地铁", "坐地铁去人民广场", "乘地铁到人民广场", "下一站", "下一站"}}});
        st.practiceBook = textbook(server, st, "情景对话", 0, new String[][][] {
                {{"日常生活"},
                        {"在饭店", "来一碗面", "来一碗面", "很好吃", "老好吃额"},
                        {"在菜场", "青菜怎么卖", "青菜哪能卖", "买一斤", "买一斤"}},
                {{"出行"},
                        {"打出租车", "师傅去外滩", "师傅到外滩", "就停这里", "就停辣搿搭"},
                        {"问时间", "现在几点了", "现在几点钟了", "快迟到了", "要迟到了"}}});

        // course 1: lesson time now (began 10 minutes ago), then weekly
        long start = (now - 600) / 60 * 60;
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.setTimeInMillis(start * 1000);
        Course course1 = course(st, teacher, book, cal.get(java.util.Calendar.HOUR_OF_DAY), cal.get(java.util.Calendar.MINUTE),
                dayOf(start), dayOf(start + 7 * 86400), dayOf(start + 14 * 86400));
        course1.addTime = now - 86400 * 10;
        // course 2: open for sign-up, 19:00, first lesson in 3 days
        Course course2 = course(st, teacher, book, 19, 0,
                dayOf(now + 3 * 86400), dayOf(now + 10 * 86400), dayOf(now + 17 * 86400));

        ClassGroup group1 = st.addGroup(course1, "上海话入门一班");
        st.addGroup(course2, "上海话入门二班");
        // 小红 paid course 1
        xiaohong.cost = 498;
        Store.Signup sign = st.signUp(xiaohong, course1, 498);
        sign.addTime = now - 86400 * 5;
        classMsg(st, group1, teacherUser, "欢迎大家来到上海话入门一班！", now - 86400 * 4);
        classMsg(st, group1, xiaohong, "老师好！", now - 86400 * 4 + 60);
        Store.Income income = new Store.Income();
        income.id = st.id();
        income.user = teacherUser;
        income.type = 1;
        income.desc = "小红报名《上海话入门》";
        income.balance = 498;
        income.addTime = sign.addTime;
        st.incomes.add(income);

        // chat room
        Channel channel = new Channel();
        channel.id = st.id();
        channel.owner = teacherUser;
        channel.name = "上海话角";
        channel.notice = "今天的话题：侬欢喜吃啥？";
        channel.img = server.media("channel_1.png", png(0xF0AD4E));
        channel.bgImg = server.media("channel_1_bg.png", png(0xFCE8C8));
        channel.tagName = "聊天";
        channel.mobile = teacherUser.mobile;
        channel.addTime = now - 86400 * 30;
        channel.room = st.room();
        st.channels.put(channel.id, channel);

        // videos
        String[] titles = {"上海话问候语", "上海话数字", "上海话点菜"};
        int[] colors = {0x6F5499, 0x337AB7, 0x5BC0DE};
        for (int i = 0; i < titles.length; i++) {
            Video v = new Video();
            v.id = st.id();
            v.title = titles[i];
            v.url = server.media("video_" + (i + 1) + ".mp4", bytes("video " + titles[i]));
            v.img = server.media("video_" + (i + 1) + ".png", png(colors[i]));
            v.addTime = now - 86400 * (10 - i);
            v.updateTime = v.addTime;
            v.views = 10 * (i + 1);
            st.videos.put(v.id, v);
        }
        Video first = st.videos.values().iterator().next();
        Comment comment = new Comment();
        comment.id = st.id();
        comment.video = first;
        comment.user = xiaohong;
        comment.content = "讲得老好了！";
        comment.addTime = now - 3600;
        first.comments.add(comment);
        first.favs.add(xiaohong.id);
        // the second video has more comments than one page of the list holds
        Video second = new java.util.ArrayList<Video>(st.videos.values()).get(1);
        for (int i = 1; i <= 12; i++) {
            Comment c = new Comment();
            c.id = st.id();
            c.video = second;
            c.user = i % 2 == 0 ? xiaohong : aqiang;
            c.content = "第" + i + "遍跟读，越来越顺了";
            c.addTime = now - 3600 * (13 - i);
            second.comments.add(c);
        }

        // a private message
        Pm pm = new Pm();
        pm.id = st.id();
        pm.from = teacherUser;
        pm.to = xiaohong;
        pm.msg = "明朝记得来上课。";
        pm.ts = now - 7200;
        st.pms.add(pm);

        // banners: chat room, course 2, the video list
        banner(st, 3, channel.id, server.media("banner_1.png", png(0xF0AD4E)));
        banner(st, 5, course2.id, server.media("banner_2.png", png(0xE5735C)));
        banner(st, 6, 0, server.media("banner_3.png", png(0x6F5499)));

        // practice time packages (minutes, yuan) and VIP prices (months, yuan)
        int[][] packages = {{1, 30, 30}, {2, 60, 55}, {3, 120, 100}};
        for (int[] p : packages) {
            Package pack = new Package();
            pack.type = p[0];
            pack.minutes = p[1];
            pack.price = p[2];
            st.packages.add(pack);
        }
        st.vipPrices.put(1, 30);
        st.vipPrices.put(3, 80);
        st.vipPrices.put(6, 150);
        st.vipPrices.put(12, 280);

        // start-up
        st.startImgs.add(server.media("start_1.png", png(0xE5735C)));
        st.mvUrl = server.media("start.mp4", bytes("start movie"));
        st.mvStartImg = server.media("start_mv.png", png(0xFCE8C8));
        st.updateContent = "";
    }

    // ---- builders ----

    private static Textbook textbook(BackendServer server, Store st, String name, int price, String[][][] chapters) {
        Textbook book = new Textbook();
        book.id = st.id();
        book.name = name;
        book.price = price;
        int tone = 300;
        for (int c = 0; c < chapters.length; c++) {
            Chapter chapter = new Chapter();
            chapter.id = st.id();
            chapter.textbook = book;
            chapter.position = c + 1;
            chapter.title = chapters[c][0][0];
            ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(zipBytes)) {
                for (int s = 1; s < chapters[c].length; s++) {
                    String[] row = chapters[c][s];
                    Section section = new Section();
                    section.id = st.id();
                    section.chapter = chapter;
                    section.position = s;
                    section.title = row[0];
                    byte[] sectionVoice = wav(tone += 20, 1000);
                    section.voice = server.media("section_" + section.id + ".wav", sectionVoice);
                    section.voiceDuration = 1;
                    section.addTime = Store.now() - 86400 * 60;
                    zip.putNextEntry(new ZipEntry("section_" + section.id + ".wav"));
                    zip.write(sectionVoice);
                    for (int k = 1; k + 1 < row.length; k += 2) {
                        Sentence sentence = new Sentence();
                        sentence.id = st.id();
                        sentence.section = section;
                        sentence.position = (k + 1) / 2;
                        sentence.content = row[k];
                        sentence.dialect = row[k + 1];
                        byte[] voice = wav(tone += 20, 500);
                        sentence.voice = server.media("sentence_" + sentence.id + ".wav", voice);
                        sentence.addTime = section.addTime;
                        section.sentences.add(sentence);
                        // unpacked into course/<chapter id>/, where the app looks for <sentence id>.mp3
                        zip.putNextEntry(new ZipEntry(sentence.id + ".mp3"));
                        zip.write(voice);
                    }
                    chapter.sections.add(section);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            chapter.zip = server.media("chapter_" + chapter.id + ".zip", zipBytes.toByteArray());
            book.chapters.add(chapter);
        }
        st.textbooks.put(book.id, book);
        return book;
    }

    private static Course course(Store st, Teacher teacher, Textbook book, int hour, int minute, long... days) {
        Course c = new Course();
        c.id = st.id();
        c.teacher = teacher;
        c.textbook = book;
        c.title = book.name;
        c.desc = teacher.desc;
        c.price = book.price;
        c.singlePrice = book.price / book.chapters.size();
        c.startHour = hour;
        c.startMin = minute;
        c.addTime = Store.now();
        c.room = st.room();
        for (int i = 0; i < days.length; i++) {
            Hour h = new Hour();
            h.id = st.id();
            h.course = c;
            h.chapter = book.chapters.get(i);
            h.day = days[i];
            h.addTime = c.addTime;
            c.hours.add(h);
        }
        st.courses.put(c.id, c);
        return c;
    }

    private static void classMsg(Store st, ClassGroup g, User u, String content, long time) {
        ClassMsg m = new ClassMsg();
        m.id = st.id();
        m.user = u;
        m.content = content;
        m.addTime = time;
        g.messages.add(m);
        for (Store.Member x : g.members.values()) {
            if (x.user != u) {
                x.unreads++;
            }
        }
    }

    private static void banner(Store st, int type, int redirectId, String img) {
        Banner b = new Banner();
        b.type = type;
        b.redirectId = redirectId;
        b.img = img;
        st.banners.add(b);
    }

    /** The day (00:00 local time) a moment falls on. */
    private static long dayOf(long seconds) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTimeInMillis(seconds * 1000);
        c.set(java.util.Calendar.HOUR_OF_DAY, 0);
        c.set(java.util.Calendar.MINUTE, 0);
        c.set(java.util.Calendar.SECOND, 0);
        c.set(java.util.Calendar.MILLISECOND, 0);
        return c.getTimeInMillis() / 1000;
    }

    /** Province and city names, from the app's own city list when it is at hand. */
    private static void loadCities(Store st) {
        Path file = Paths.get("src/main/assets/city_list.txt");
        if (!Files.exists(file)) {
            return;
        }
        try {
            for (JsonElement p : JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonArray()) {
                JsonObject prov = p.getAsJsonObject();
                st.provinces.put(prov.get("prov_id").getAsInt(), prov.get("prov_name").getAsString());
                if (prov.has("citys")) {
                    for (JsonElement c : prov.getAsJsonArray("citys")) {
                        st.cities.put(c.getAsJsonObject().get("city_id").getAsInt(), c.getAsJsonObject().get("city_name").getAsString());
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            System.out.println("[backend] city list not read: " + e);
        }
    }

    // ---- media ----

    /** A 48x48 PNG of one colour. */
    static byte[] png(int rgb) {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 48; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** A mono 8 kHz 16-bit WAV tone. */
    static byte[] wav(int hz, int millis) {
        int samples = 8000 * millis / 1000;
        int dataLength = samples * 2;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + dataLength).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataLength).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLength);
        for (int i = 0; i < samples; i++) {
            b.putShort((short) (8000 * Math.sin(2 * Math.PI * hz * i / 8000)));
        }
        return b.array();
    }

    static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
