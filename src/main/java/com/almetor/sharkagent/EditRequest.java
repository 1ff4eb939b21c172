/*
 * Turns a user's editing request into a model prompt, then turns the model's JSON reply back into
 * a validated EditPlan. It detects edit intent and pulls staged video and audio paths from the
 * labelled path lines in the full task text. It then decides how many frames to sample and at
 * which times, and builds the prompt from video facts, sampled frames, optional music and an
 * optional speech transcript. retryWithoutImages rebuilds the request without frames, and plan
 * repairs the reply by clamping clips, trimming captions and forcing sources to checked paths
 * before EditPlan.parse validates it. Failures surface as IllegalArgumentException codes that
 * failureText turns into user messages.
 */
package com.almetor.sharkagent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class EditRequest {
    /**
     * Every accepted video or audio path must begin with this prefix, as checked by
     * safeStagedPath.
     */
    static final String STAGED_DIR = "/storage/emulated/0/Download/Shark/";
    /**
     * Cap on sampled frames across all videos: frameCounts splits it, and frameTimes rejects
     * counts above it.
     */
    static final int MAX_FRAMES = 12;
    /**
     * attachedVideos stops collecting at this many videos, and plan and frameCounts reject more.
     */
    static final int MAX_VIDEOS = 6;
    static final int FRAMES_PER_VIDEO = 12;
    /**
     * Chinese keywords for cutting, joining, trimming, reframing, captions and music. find() means
     * one match anywhere in the task is enough, and CASE_INSENSITIVE lets "bgm" match BGM.
     */
    private static final Pattern INTENT = Pattern.compile(
        "剪辑|剪视频|剪成|剪一|剪个|剪短|裁剪视频|做成.{0,8}(短视频|视频|短片|竖屏|横屏)|短视频.{0,4}(剪|做)|拼接|拼起|拼成|拼在一起|合并|合成|串起|截取|截成|裁成|竖屏|横屏|方形|"
            + "加.{0,6}字幕|开场字幕|各取|取\\d+秒|配乐|背景音乐|BGM|音乐|混音",
        Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 captures the rest of a labelled path line up to the line break, so each attached
     * file must be on its own such line.
     */
    private static final Pattern PATH_LINE = Pattern.compile("Termux 可读取路径：([^\r\n]+)");

    private EditRequest() {}

    static boolean matches(String userTask) {
        // A null task is never an edit; otherwise either the keyword pattern or a speech-caption
        // request qualifies.
        return userTask != null && (INTENT.matcher(userTask).find() || wantsSpeechCaptions(userTask));
    }

    static boolean wantsSpeechCaptions(String userTask) {
        if (userTask == null) return false;
        // Whitespace is removed first so that phrases split by spaces still match the regexes
        // below.
        String task = userTask.replaceAll("\\s+", "");
        // Negations are tested before positives, so asking not to auto-generate captions returns
        // false even though the text also contains the positive phrase.
        if (task.matches("(?s).*(不要|不用|无需|别)(自动(?:加|生成)?字幕|识别字幕|听写|语音|根据语音|按.{0,20}说的话).*")) return false;
        return task.matches("(?s).*(语音.{0,12}(字幕|识别|转文字)|识别.{0,8}(字幕|语音)|听写|自动(?:加|生成)?字幕|按.{0,20}说的话|转文字|字幕.{0,8}识别).*");
    }

    static String attachedVideo(String fullTask) {
        List<String> videos = attachedVideos(fullTask);
        // Returns an empty string, not null, when nothing qualifies.
        return videos.isEmpty() ? "" : videos.get(0);
    }

    static List<String> attachedVideos(String fullTask) {
        List<String> paths = new ArrayList<>();
        if (fullTask == null) return paths;
        Matcher m = PATH_LINE.matcher(fullTask);
        // Paths are kept in order of appearance. Duplicates and rejected paths are skipped without
        // counting, and scanning ends once MAX_VIDEOS are kept.
        while (m.find() && paths.size() < MAX_VIDEOS) {
            String path = m.group(1).trim();
            if (safeVideoPath(path) && !paths.contains(path)) paths.add(path);
        }
        return paths;
    }

    static String attachedAudio(String fullTask) {
        if (fullTask == null) return "";
        Matcher m = PATH_LINE.matcher(fullTask);
        // Returns the first line that is both an audio file name and passes the staged-path rule;
        // later audio lines are ignored.
        while (m.find()) {
            String path = m.group(1).trim();
            if (audioFileName(path) && safeStagedPath(path)) return path;
        }
        return "";
    }

    static boolean audioFileName(String name) {
        // Only the extension is checked, case-insensitively, and it must end the string: "a.MP3"
        // matches but "a.mp3.txt" does not.
        return name != null && name.toLowerCase(Locale.ROOT).matches(".*\\.(mp3|m4a|aac|wav|ogg|flac)");
    }

    private static boolean safeVideoPath(String path) {
        if (path == null) return false;
        String lower = path.toLowerCase(Locale.ROOT);
        boolean video = lower.endsWith(".mp4") || lower.endsWith(".mov")
            || lower.endsWith(".mkv") || lower.endsWith(".3gp")
            || lower.endsWith(".webm");
        return video && safeStagedPath(path);
    }

    private static boolean safeStagedPath(String path) {
        // A path passes only if it sits under STAGED_DIR, has no "..", backslash, control
        // character, "?" or "#", and is at most 400 chars long.
        return path.startsWith(STAGED_DIR) && !path.contains("..")
            && path.indexOf('\\') < 0 && !path.matches("(?s).*\\p{Cntrl}.*")
            && !path.contains("?") && !path.contains("#") && path.length() <= 400;
    }

    static int[] frameCounts(int videoCount) {
        if (videoCount < 0 || videoCount > MAX_VIDEOS) {
            throw new IllegalArgumentException("EDIT_PLAN_INPUT");
        }
        int[] counts = new int[videoCount];
        if (videoCount == 0) return counts;
        // Integer division splits MAX_FRAMES evenly. With 5 videos each gets 12/5 = 2, so 10
        // frames in all, and the remainder is not assigned.
        for (int i = 0; i < videoCount; i++) counts[i] = MAX_FRAMES / videoCount;
        return counts;
    }

    static long[] frameTimes(long durationMs, int count) {
        if (durationMs <= 0 || count < 0 || count > MAX_FRAMES) {
            throw new IllegalArgumentException("EDIT_PLAN_INPUT");
        }
        long[] times = new long[count];
        for (int i = 0; i < count; i++) {
            // Each time is the midpoint of one of count equal slices: for 10000 ms and 4 frames
            // that gives 1250, 3750, 6250 and 8750 ms.
            times[i] = (long) (durationMs * ((i + 0.5) / count));
        }
        return times;
    }

    static String prompt(String userTask, long durationMs, int width, int height) {
        // Single-video form with an empty path and no frames, so the prompt marks that video as
        // not visible and asks for cutting by duration.
        return prompt(userTask, Collections.singletonList(
            new Video("", durationMs, width, height)), Collections.emptyList());
    }

    static String prompt(String userTask, List<Video> videos, List<Frame> frames) {
        return prompt(userTask, videos, frames, null);
    }

    static String prompt(String userTask, List<Video> videos, List<Frame> frames, Audio audio) {
        return prompt(userTask, videos, frames, audio, null);
    }

    static String prompt(
        String userTask, List<Video> videos, List<Frame> frames,
        Audio audio, List<SpeechCaptions.Segment> transcript
    ) {
        StringBuilder facts = new StringBuilder("你是短视频剪辑师。用户给了 ")
            .append(videos.size()).append(" 个视频。\n");
        for (int i = 0; i < videos.size(); i++) {
            Video v = videos.get(i);
            // Width or height of zero or less gives unknown. Height greater than width is
            // portrait, otherwise landscape, so a square video is called landscape.
            String orientation = v.width > 0 && v.height > 0
                ? ((v.height > v.width ? "竖屏" : "横屏") + " " + v.width + "x" + v.height)
                : "未知";
            facts.append("视频 ").append(i + 1).append("：时长 ")
                .append(v.durationMs).append(" 毫秒，画面 ")
                .append(orientation).append("。\n");
            boolean visible = false;
            // Frame.video is 1-based, so it is compared with i + 1.
            for (Frame f : frames) if (f.video == i + 1) visible = true;
            if (!visible) {
                facts.append("视频 ").append(i + 1)
                    .append(transcript == null ? " 画面不可见，仅按时长剪辑。\n"
                        : " 画面不可见，结合文字稿与时长剪辑。\n");
            }
        }
        for (int i = 0; i < frames.size(); i++) {
            Frame f = frames.get(i);
            facts.append("图片 ").append(i + 1).append("：视频 ")
                .append(f.video).append("，位置 ")
                .append(f.timeMs).append(" 毫秒。\n");
        }
        String visual = frames.isEmpty()
            ? "本次未附带图片，请仅依据各视频时长选择片段，不要推测画面或编造画面字幕。"
            : "图片按上述编号顺序附上；它们是抽样缩略图，仅依据可见画面挑选精彩片段并写合适字幕，不要虚构未展示的内容。";
        // With a transcript, this instruction replaces the one above and tells the model to use
        // the text alongside frames or durations.
        if (transcript != null) visual = frames.isEmpty()
            ? "本次未附带图片，请结合文字稿与各视频时长选择片段，不要推测画面。"
            : "图片按上述编号顺序附上；请结合抽样画面与文字稿选择片段，不要虚构未展示的画面。";
        return facts
            .append(visual)
            .append("判断镜头边界不确定时，取镜头中段，宁可少取、不要越过边界。")
            .append(SpeechCaptions.prompt(transcript))
            .append("请根据用户要求只输出一个 JSON，不要代码围栏和解释：\n")
            .append("{\"aspect\":\"9:16\",\"keep_audio\":true,\"clips\":[{\"video\":1,\"start_ms\":0,\"end_ms\":5000}],")
            .append(transcript == null ? "\"captions\":[{\"text\":\"字幕\",\"start_ms\":0,\"end_ms\":2000}]}\n"
                : "\"captions_from_speech\":true,\"captions\":[]}\n")
            .append("规则：aspect 只能是 \"9:16\"、\"1:1\"、\"16:9\"，短视频发抖音/X 默认 9:16；clips 的 video 是从 1 开始的视频编号；按成片顺序列出要保留的片段，可自由调整视频顺序、舍弃素材、从同一视频取多段。时间单位毫秒、不得超过对应视频时长、每段至少 300 毫秒，总长不得超过 ")
            .append(EditPlan.MAX_TOTAL_MS).append(" 毫秒；")
            .append(transcript == null
                ? "captions 的时间是成片时间轴（把所有片段首尾相接后的时间），文字不超过 20 字，可以没有字幕；"
                : "语音字幕由代码按 clips 映射，captions 留空；")
            .append(musicPrompt(audio))
            .append("不要写 source。\n用户要求：")
            .append(userTask)
            .toString();
    }

    private static String musicPrompt(Audio audio) {
        if (audio == null) return "";
        // Only the file name after the last slash is shown, with line breaks turned into spaces so
        // it stays on one prompt line.
        String name = audio.path.substring(audio.path.lastIndexOf('/') + 1)
            .replace('\n', ' ').replace('\r', ' ');
        return "\n用户附加了音频：文件名 " + name + "，时长 " + audio.durationMs
            + " 毫秒。需要配乐时可添加 music 字段："
            + "{\"start_ms\":0,\"volume\":0.3,\"fade_out_ms\":1000}，不要写 source。"
            + "start_ms 必须 >=0 且小于音频时长；音乐从该处开始，不足时循环到成片结束；"
            + "fade_out_ms 为 0–3000。可添加顶层 original_volume，原声与配乐音量均为 0–1；"
            + "默认配乐 0.3、原声 1.0。用户说音乐大声点时提高 music.volume，音乐小一点时降低它；"
            + "用户说去掉原声只留音乐时设置 keep_audio=false 并保留 music；"
            + "original_volume 仅在 keep_audio=true 时有效。\n";
    }

    static JSONObject retryWithoutImages(
        JSONObject options, String userTask, List<Video> videos
    ) throws JSONException {
        return retryWithoutImages(options, userTask, videos, null);
    }

    static JSONObject retryWithoutImages(
        JSONObject options, String userTask, List<Video> videos, Audio audio
    ) throws JSONException {
        return retryWithoutImages(options, userTask, videos, audio, null);
    }

    static JSONObject retryWithoutImages(
        JSONObject options, String userTask, List<Video> videos,
        Audio audio, List<SpeechCaptions.Segment> transcript
    ) throws JSONException {
        // Locking options makes the check-and-remove atomic, so for one options object only the
        // first caller gets a retry and any later caller gets null.
        synchronized (options) {
            if (!options.has("images")) return null;
            // images is removed from the caller's own object, so later calls see the retry as
            // already used.
            options.remove("images");
            // The copy gets a prompt built without frames, so its text no longer refers to
            // attached images.
            return new JSONObject(options.toString())
                .put("prompt", prompt(userTask, videos, Collections.emptyList(), audio, transcript));
        }
    }

    static EditPlan plan(String reply, String sourcePath, long durationMs) {
        // Width and height are 0 because planning does not use them.
        return plan(reply, Collections.singletonList(
            new Video(sourcePath, durationMs, 0, 0)));
    }

    static EditPlan plan(String reply, List<Video> videos) {
        return plan(reply, videos, null);
    }

    static EditPlan plan(String reply, List<Video> videos, Audio audio) {
        return plan(reply, videos, audio, null);
    }

    static EditPlan plan(
        String reply, List<Video> videos, Audio audio, List<SpeechCaptions.Segment> transcript
    ) {
        if (reply == null || videos == null || videos.isEmpty() || videos.size() > MAX_VIDEOS) {
            throw new IllegalArgumentException("EDIT_PLAN_INPUT");
        }
        for (Video video : videos) {
            // Each video must pass the path rule and last at least one minimum clip, or no clip
            // could be cut from it.
            if (video == null || !safeVideoPath(video.path)
                || video.durationMs < EditPlan.MIN_CLIP_MS) {
                throw new IllegalArgumentException("EDIT_PLAN_INPUT");
            }
        }
        if (audio != null && (!audioFileName(audio.path) || !safeStagedPath(audio.path)
            || audio.durationMs <= 0)) {
            throw new IllegalArgumentException("EDIT_PLAN_INPUT");
        }
        // The reply may wrap the JSON in prose or fences, so the text from the first '{' to the
        // last '}' is parsed.
        int open = reply.indexOf('{');
        int close = reply.lastIndexOf('}');
        if (open < 0 || close <= open) {
            throw new IllegalArgumentException("EDIT_PLAN_JSON");
        }
        try {
            JSONObject root = new JSONObject(reply.substring(open, close + 1));
            JSONArray clips = root.optJSONArray("clips");
            if (clips == null) throw new IllegalArgumentException("EDIT_PLAN_CLIP_COUNT");
            long total = 0;
            JSONArray fixedClips = new JSONArray();
            for (int i = 0; i < clips.length(); i++) {
                JSONObject c = clips.optJSONObject(i);
                if (c == null) throw new IllegalArgumentException("EDIT_PLAN_CLIP_TYPE");
                // With a single video the clip may leave out its video number.
                double number = videos.size() == 1 && !c.has("video") ? 1 : -1;
                // An explicit video value overrides that default; optDouble keeps the default only
                // when the key is absent.
                number = c.optDouble("video", number);
                // Clips naming a missing or fractional video, such as 0, or 3 with two videos, or
                // 1.5, are dropped rather than failing the plan.
                if (number < 1 || number > videos.size() || number != Math.floor(number)) continue;
                Video video = videos.get((int) number - 1);
                // Both ends are clamped into 0..duration: with duration 8000, start -200 and end
                // 9500 become 0 and 8000. A missing end reads as -1 and becomes 0, so that clip is
                // then dropped.
                long start = Math.min(video.durationMs, Math.max(0, c.optLong("start_ms", -1)));
                long end = Math.max(0, Math.min(video.durationMs, c.optLong("end_ms", -1)));
                // Clips shorter than MIN_CLIP_MS after clamping are skipped, including reversed
                // ones.
                if (end - start < EditPlan.MIN_CLIP_MS) continue;
                fixedClips.put(new JSONObject()
                    .put("source", video.path)
                    .put("start_ms", start)
                    .put("end_ms", end));
                // total is the finished video length, which is the timeline that captions use.
                total += end - start;
            }
            JSONArray captions = new JSONArray();
            JSONArray rawCaptions = root.optJSONArray("captions");
            // Model captions are used only without a transcript; with one, speech captions replace
            // them after parsing.
            if (transcript == null && rawCaptions != null) {
                for (int i = 0; i < rawCaptions.length(); i++) {
                    JSONObject c = rawCaptions.optJSONObject(i);
                    if (c == null) continue;
                    // Caption end is capped at total while start is kept as given. Captions ending
                    // at or before their start, or lacking end_ms, are dropped.
                    long end = Math.min(total, c.optLong("end_ms", -1));
                    long start = c.optLong("start_ms", -1);
                    if (end <= start) continue;
                    String text = c.optString("text", "").trim();
                    if (text.length() > EditPlan.MAX_CAPTION_CHARS) {
                        // Truncation counts UTF-16 units up to MAX_CAPTION_CHARS.
                        text = text.substring(0, EditPlan.MAX_CAPTION_CHARS);
                    }
                    captions.put(new JSONObject()
                        .put("text", text)
                        .put("start_ms", start)
                        .put("end_ms", end));
                }
            }
            // A missing aspect defaults to 9:16 and a missing keep_audio to true; EditPlan.parse
            // checks the values.
            JSONObject fixed = new JSONObject()
                .put("aspect", root.optString("aspect", "9:16"))
                .put("keep_audio", root.optBoolean("keep_audio", true))
                .put("clips", fixedClips)
                .put("captions", captions)
                .put("captions_from_speech", transcript != null);
            if (root.has("original_volume")) {
                // Passed through unchanged for EditPlan.parse to check.
                fixed.put("original_volume", root.get("original_volume"));
            }
            // music is kept only when an audio file is attached; otherwise any music field is
            // dropped.
            if (audio != null && root.has("music")) {
                JSONObject music = root.optJSONObject("music");
                if (music == null) throw new IllegalArgumentException("EDIT_PLAN_MUSIC_TYPE");
                // source is always set to the checked audio path, replacing anything the model
                // wrote.
                music.put("source", audio.path);
                fixed.put("music", music);
            }
            EditPlan plan = EditPlan.parse(fixed.toString(),
                audio == null ? 0 : audio.durationMs);
            if (transcript != null) {
                // Speech captions are mapped onto the parsed clips, so they follow the final clip
                // order and trimming.
                plan = plan.withSpeechCaptions(SpeechCaptions.map(
                    plan.clips, videos, transcript));
            }
            return plan;
        } catch (JSONException e) {
            // Every JSON error is reported under this one code.
            throw new IllegalArgumentException("EDIT_PLAN_JSON");
        }
    }

    static String describe(EditPlan plan) {
        String aspect = plan.aspect == EditPlan.Aspect.PORTRAIT_9_16 ? "竖屏 9:16"
            : plan.aspect == EditPlan.Aspect.SQUARE_1_1 ? "方形 1:1" : "横屏 16:9";
        // For example, 3 clips totalling 12345 ms, portrait, with 2 captions give "3 段、共 12.3 秒、竖屏
        // 9:16、2 条字幕", and 、配乐 is appended when music is set.
        return String.format(Locale.ROOT,
            "%d 段、共 %.1f 秒、%s、%d 条字幕",
            plan.clips.size(), plan.totalMs() / 1000.0, aspect, plan.captions.size())
            + (plan.music == null ? "" : "、配乐");
    }

    static String failureText(String code) {
        if (code == null) return "剪辑失败，请换一段素材或重新描述。";
        // Plan-stage codes get advice to describe the edit more concretely; other codes state that
        // nothing was published.
        if (code.startsWith("EDIT_PLAN_")) {
            return "没能生成可执行的剪辑方案（" + code
                + "），请把要求说得更具体一些，例如“剪成 15 秒竖屏，加一句开场字幕”。";
        }
        return "剪辑失败（" + code + "），尚未发布任何内容。";
    }

    /**
     * Path, length and pixel size of one input; a width or height of 0 means unknown.
     */
    static final class Video {
        final String path;
        final long durationMs;
        final int width, height;

        Video(String path, long durationMs, int width, int height) {
            this.path = path;
            this.durationMs = durationMs;
            this.width = width;
            this.height = height;
        }
    }

    static final class Audio {
        final String path;
        final long durationMs;

        Audio(String path, long durationMs) {
            this.path = path;
            this.durationMs = durationMs;
        }
    }

    /**
     * A sampled thumbnail, identified by its 1-based video number and its time within that video.
     */
    static final class Frame {
        final int video;
        final long timeMs;

        Frame(int video, long timeMs) {
            this.video = video;
            this.timeMs = timeMs;
        }
    }
}
