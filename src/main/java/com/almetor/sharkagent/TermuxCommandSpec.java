/*
 * Builds fixed bash invocations for a caller to run: each factory pairs one bash path with an
 * argument array of "-lc", a script, a label that becomes $0 and any positional values, plus
 * optional stdin text. Two shared fragments resolve the agent binary and load the saved provider,
 * model and key. Each script defines its own run_agent wrapper before calling run_model_agent or
 * run_agent_cli, because those shell functions call run_agent. Other factories install checksummed
 * skill assets, save or probe the model configuration, and terminate running agent processes.
 * Prompts, keys and configuration values travel as positional arguments or stdin rather than
 * inside the script text.
 */
package com.almetor.sharkagent;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Locale;

final class TermuxCommandSpec {
    /**
     * Used only when the legacy single-key file supplies the credential; it is spliced into
     * MODEL_AUTH as literal shell text, so it must stay free of shell metacharacters.
     */
    private static final String DEFAULT_DEEPSEEK_MODEL = "deepseek-v4-flash-vision-exp";
    /**
     * Finds hermes, then shark, on PATH and exits 127 if neither exists. It prefixes a relative
     * result with $PWD. run_agent_cli reads up to 256 bytes of the binary's first line. If that
     * line is a bash shebang, it runs the file through the prefix bash explicitly; otherwise it
     * runs the file directly. Either way the call goes through run_agent, which this fragment
     * leaves undefined.
     */
    private static final String AGENT_COMMAND = "agent_path=$(type -P hermes || type -P shark || true); "
            + "if [ -z \"$agent_path\" ]; then printf 'Shark intelligence runtime is not installed.\\n' >&2; exit 127; fi; "
            + "case \"$agent_path\" in /*) ;; *) agent_path=\"$PWD/$agent_path\";; esac; "
            + "run_agent_cli() { local agent_bin=$1; shift; local first_line=; "
            + "if [ -f \"$agent_bin\" ] && [ -r \"$agent_bin\" ]; then IFS= read -r -n 256 first_line < \"$agent_bin\" || true; fi; "
            + "case \"$first_line\" in "
            + "'#!/usr/bin/env bash'|'#!/bin/bash'|\"#!${PREFIX:-/data/data/com.termux/files/usr}/bin/bash\") "
            + "run_agent \"${PREFIX:-/data/data/com.termux/files/usr}/bin/bash\" \"$agent_bin\" \"$@\";; "
            + "*) run_agent \"$agent_bin\" \"$@\";; esac; }; ";
    /**
     * Prefers the four-file configuration and falls back to the legacy key file with the default
     * model, exiting 78 if neither is readable. Under set -e the bare test -n lines abort on an
     * empty model or key. The provider case maps each stored id to a CLI provider and key
     * variable, so custom-openai reuses openai-api and also needs a base URL. run_model_agent uses
     * ( ) instead of { } so the exported key stays inside a subshell.
     */
    private static final String MODEL_AUTH = "config_dir=\"$HOME/.config/shark\"; "
            + "provider_file=\"$config_dir/model_provider\"; model_file=\"$config_dir/model_name\"; "
            + "base_file=\"$config_dir/model_base_url\"; key_file=\"$config_dir/model_api_key\"; "
            + "if [ -r \"$provider_file\" ] && [ -r \"$model_file\" ] && [ -r \"$key_file\" ]; then "
            + "provider=$(tr -d '\\r\\n' < \"$provider_file\"); model=$(tr -d '\\r\\n' < \"$model_file\"); "
            + "base_url=$([ -r \"$base_file\" ] && tr -d '\\r\\n' < \"$base_file\" || true); "
            + "api_key=$(tr -d '\\r\\n' < \"$key_file\"); "
            + "else legacy_key=\"$config_dir/deepseek_api_key\"; "
            + "if [ ! -r \"$legacy_key\" ]; then printf 'Shark model credential is not configured.\\n' >&2; exit 78; fi; "
            + "provider=deepseek; model=" + DEFAULT_DEEPSEEK_MODEL + "; base_url=; "
            + "api_key=$(tr -d '\\r\\n' < \"$legacy_key\"); fi; "
            + "test -n \"$model\"; test -n \"$api_key\"; "
            + "case \"$provider\" in "
            + "deepseek) cli_provider=deepseek; key_env=DEEPSEEK_API_KEY;; "
            + "alibaba) cli_provider=alibaba; key_env=DASHSCOPE_API_KEY;; "
            + "zai) cli_provider=zai; key_env=GLM_API_KEY;; "
            + "kimi-coding-cn) cli_provider=kimi-coding-cn; key_env=KIMI_CN_API_KEY;; "
            + "minimax-cn) cli_provider=minimax-cn; key_env=MINIMAX_CN_API_KEY;; "
            + "openai-api) cli_provider=openai-api; key_env=OPENAI_API_KEY;; "
            + "anthropic) cli_provider=anthropic; key_env=ANTHROPIC_API_KEY;; "
            + "gemini) cli_provider=gemini; key_env=GEMINI_API_KEY;; "
            + "xai) cli_provider=xai; key_env=XAI_API_KEY;; "
            + "openrouter) cli_provider=openrouter; key_env=OPENROUTER_API_KEY;; "
            + "opencode-go) cli_provider=opencode-go; key_env=OPENCODE_GO_API_KEY;; "
            + "custom-openai) cli_provider=openai-api; key_env=OPENAI_API_KEY; test -n \"$base_url\";; "
            + "*) printf 'Unsupported Shark model provider.\\n' >&2; exit 64;; esac; "
            + "run_model_agent() ( agent_bin=$1; shift; export \"$key_env=$api_key\"; "
            + "if [ \"$provider\" = custom-openai ]; then export OPENAI_BASE_URL=\"$base_url\"; fi; "
            + "run_agent_cli \"$agent_bin\" --provider \"$cli_provider\" -m \"$model\" \"$@\"; ); ";

    /**
     * Absolute path of the interpreter; every factory here uses the same bash binary.
     */
    final String executable;
    /**
     * Holds "-lc", the script, then the $0 label, then values that become $1, $2 and so on.
     */
    final String[] arguments;
    /**
     * Text piped to the script; it is null for specs that read nothing.
     */
    final String stdin;

    private TermuxCommandSpec(String executable, String[] arguments, String stdin) {
        this.executable = executable;
        this.arguments = arguments;
        this.stdin = stdin;
    }

    /**
     * Passes an empty image path, so the text-only -z form is chosen.
     */
    static TermuxCommandSpec forHermes(String prompt) {
        return forHermes(prompt, "");
    }

    static TermuxCommandSpec forHermes(String prompt, String imagePath) {
        // A path that is only whitespace counts as no image, yet the original value is still
        // passed as $2.
        boolean hasImage = imagePath != null && !imagePath.trim().isEmpty();
        String invocation = hasImage
                ? "chat -Q --oneshot -q \"$1\" --image \"$2\""
                : "-z \"$1\"";
        // run_agent uses exec, so timeout replaces the shell. The agent then gets 120 seconds, and
        // a kill follows 5 seconds after the TERM signal.
        String script = "set -eu; " + MODEL_AUTH
                + AGENT_COMMAND
                + "run_agent() { "
                + "if command -v timeout >/dev/null 2>&1; then "
                + "exec timeout -k 5s 120s \"$@\"; "
                + "else exec \"$@\"; fi; }; "
                + "run_model_agent \"$agent_path\" " + invocation;
        // $0 is shark-agent, $1 the prompt and $2 the image path. Null values become empty
        // strings, so the $1 and $2 expansions are always set under set -u.
        return new TermuxCommandSpec(
                "/data/data/com.termux/files/usr/bin/bash",
                new String[]{
                        "-lc",
                        script,
                        "shark-agent",
                        prompt == null ? "" : prompt,
                        imagePath == null ? "" : imagePath
                },
                null
        );
    }

    /**
     * This run_agent does not exec. The shell therefore survives the agent and can run its EXIT
     * trap, which deletes the decoded screenshot. The agent is limited to one turn.
     */
    static TermuxCommandSpec forHermesScreenshot(String prompt, String screenshotBase64) {
        // The screenshot arrives base64-encoded on stdin and is decoded into a temporary file removed on exit.
        String script = "set -eu; " + MODEL_AUTH + AGENT_COMMAND
                + "image_path=$(mktemp \"${TMPDIR:-/data/data/com.termux/files/usr/tmp}/shark-screen.XXXXXX.jpg\"); "
                + "cleanup() { rm -f -- \"$image_path\"; }; trap cleanup EXIT HUP INT TERM; "
                + "base64 -d > \"$image_path\"; test -s \"$image_path\"; "
                + "run_agent() { if command -v timeout >/dev/null 2>&1; then timeout -k 5s 120s \"$@\"; else \"$@\"; fi; }; "
                + "run_model_agent \"$agent_path\" -t context_engine --ignore-rules chat -Q --oneshot --max-turns 1 "
                + "-q \"$1\" --image \"$image_path\"";
        // Only $1 is used. A null screenshot becomes empty stdin, which makes the decoded file
        // empty, so test -s stops the script before the agent starts.
        return new TermuxCommandSpec(
                "/data/data/com.termux/files/usr/bin/bash",
                new String[]{"-lc", script, "shark-agent", prompt == null ? "" : prompt},
                screenshotBase64 == null ? "" : screenshotBase64
        );
    }

    /**
     * Allows 300 seconds with an 8-second kill grace, longer than the chat forms. Since nothing
     * needs cleanup afterwards, exec is used.
     */
    static TermuxCommandSpec forHermesComputerUse(String prompt) {
        String script = "set -eu; " + MODEL_AUTH + AGENT_COMMAND
                + "run_agent() { if command -v timeout >/dev/null 2>&1; then "
                + "exec timeout -k 8s 300s \"$@\"; else exec \"$@\"; fi; }; "
                + "run_model_agent \"$agent_path\" -t shark_android --ignore-rules -z \"$1\"";
        // The label shark-native-computer-use becomes $0; the cancel factory matches on the
        // agent's own command line instead.
        return new TermuxCommandSpec(
                "/data/data/com.termux/files/usr/bin/bash",
                new String[]{"-lc", script, "shark-native-computer-use", prompt == null ? "" : prompt},
                null
        );
    }

    static TermuxCommandSpec forSharkSkills(byte[][] assets, String bridgeToken) {
        // Assets and the bridge token travel on stdin; the script re-checks every hash before installing.
        final String[] hashes = new String[]{
                "13460e98e2b815839669f58146561143f905db052bb7732529078cd52e445095",
                "f8d417e5e9a99ca3442e9c1cc7488e3d54b370b84b18513daa9d2bcf35891b9c",
                "1a15425fae26cf9a3b0ddf13c03a3074a9f0248367e26e68a123a8f8c0131681",
                "24d0cc9c68e2025cf4452645543c154dc500be2bd38cb4e158620d2b1e08bdd9"
        };
        // Index-aligned with hashes: the asset checked against hashes[i] is installed at
        // targets[i] under the runtime home.
        final String[] targets = new String[]{
                "skills/social-media-content-ops/SKILL.md",
                "skills/android-computer-use/SKILL.md",
                "plugins/shark-android-computer-use/plugin.yaml",
                "plugins/shark-android-computer-use/__init__.py"
        };
        // Requires exactly as many assets as hashes, four here, and a token of 32 to 128
        // characters from [A-Za-z0-9_-]. The script repeats the same token rule.
        if (assets == null || assets.length != hashes.length
                || bridgeToken == null || !bridgeToken.matches("[A-Za-z0-9_-]{32,128}")) {
            throw new IllegalArgumentException("Shark 组件传输参数无效（S02）。");
        }
        // Stdin layout: a header line, one base64 line per asset in index order, then the token
        // line. The script's read sequence depends on this exact order.
        StringBuilder payload = new StringBuilder("SHARK_SKILLS_V1\n");
        for (int index = 0; index < assets.length; index++) {
            byte[] asset = assets[index];
            // Each asset must be 1 to 65536 bytes. That bound sets the script's base64 limit:
            // ceil(65536 / 3) * 4 = 21846 * 4 = 87384 characters.
            if (asset == null || asset.length == 0 || asset.length > 65536) {
                throw new IllegalArgumentException("Shark 内置组件大小无效（S03）。");
            }
            try {
                final byte[] digest = MessageDigest.getInstance("SHA-256").digest(asset);
                StringBuilder actual = new StringBuilder();
                // Masking with 0xff turns a negative byte into an unsigned value, so byte -1
                // prints as "ff" rather than a sign-extended value. Locale.ROOT keeps the hex
                // digits ASCII.
                for (byte value : digest) actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
                // One mismatch throws before any payload is returned, so nothing is installed from
                // a partly valid set.
                if (!hashes[index].contentEquals(actual)) {
                    throw new IllegalArgumentException("Shark 内置组件校验失败（S04）。");
                }
            } catch (NoSuchAlgorithmException error) {
                throw new IllegalStateException("SHA-256 unavailable");
            }
            payload.append(Base64.getEncoder().encodeToString(asset)).append('\n');
        }
        payload.append(bridgeToken).append('\n');
        // set +x keeps the token out of any trace output, and umask 077 makes new files
        // owner-only. reject prints only a whitelisted reason code, falling back to UNKNOWN, and
        // exits 65. Each parent directory is refused if it is a symlink, then created and set to
        // mode 700.
        StringBuilder script = new StringBuilder("set +x; set -eu; umask 077; ")
                .append("config_dir=/data/data/com.termux/files/home/.config/shark; ")
                .append("runtime_home=/data/data/com.termux/files/home/.hermes; ")
                .append("reject() { case \"${1:-}\" in ")
                .append("PROTOCOL_READ|PROTOCOL_VALUE|PARENT_LINK|ASSET_[0-3]_READ|ASSET_[0-3]_SIZE|ASSET_[0-3]_CHARS|")
                .append("ASSET_[0-3]_DECODE|ASSET_[0-3]_HASH|TOKEN_READ|TOKEN_SIZE|TOKEN_CHARS|")
                .append("TRAILING_DATA|DEST_[0-3]|DEST_TOKEN) reason=$1;; *) reason=UNKNOWN;; esac; ")
                .append("printf 'Shark skill payload validation failed [%s].\\n' \"$reason\" >&2; exit 65; }; ")
                .append("for directory in \"$HOME/.config\" \"$config_dir\" \"$runtime_home\" ")
                .append("\"$runtime_home/skills\" \"$runtime_home/skills/social-media-content-ops\" ")
                .append("\"$runtime_home/skills/android-computer-use\" \"$runtime_home/plugins\" ")
                .append("\"$runtime_home/plugins/shark-android-computer-use\"; do ")
                .append("test ! -L \"$directory\" || reject PARENT_LINK; mkdir -p -- \"$directory\"; ")
                .append("chmod 700 \"$directory\"; done; ")
                .append("stage=$(mktemp -d \"$config_dir/shark-import.XXXXXXXX\"); ")
                .append("trap 'rm -rf -- \"$stage\"' EXIT; trap 'exit 130' HUP INT TERM; ")
                .append("IFS= read -r -n 32 protocol || reject PROTOCOL_READ; ")
                .append("test \"$protocol\" = SHARK_SKILLS_V1 || reject PROTOCOL_VALUE; ")
                .append("read_asset() { IFS= read -r -n 87385 encoded || reject \"ASSET_${1}_READ\"; ")
                .append("test \"${#encoded}\" -le 87384 || reject \"ASSET_${1}_SIZE\"; ")
                .append("case \"$encoded\" in ''|*[!A-Za-z0-9+/=]*) reject \"ASSET_${1}_CHARS\";; esac; ")
                .append("printf '%s' \"$encoded\" | base64 -d > \"$stage/$1\" 2>/dev/null || ")
                .append("reject \"ASSET_${1}_DECODE\"; ")
                .append("test \"$(wc -c < \"$stage/$1\")\" -le 65536 || reject \"ASSET_${1}_SIZE\"; ")
                .append("digest=$(sha256sum \"$stage/$1\"); test \"${digest%% *}\" = \"$2\" || ")
                .append("reject \"ASSET_${1}_HASH\"; }; ");
        // Emits one read_asset call per asset in index order. Each call reads up to 87385
        // characters, one more than allowed, so an oversized line is caught. It decodes into the
        // stage directory, then re-checks the size and SHA-256.
        for (int index = 0; index < hashes.length; index++) {
            script.append("read_asset ").append(index).append(' ').append(hashes[index]).append("; ");
        }
        // Reads up to 129 characters so a 129-character token fails TOKEN_SIZE. The trailing check
        // reads with a NUL delimiter and a 3-character cap. Success means three or more characters
        // remained, and at end of input only "", a newline or CRLF may be left over.
        script.append("IFS= read -r -n 129 bridge_token || reject TOKEN_READ; ")
                .append("test \"${#bridge_token}\" -ge 32 && test \"${#bridge_token}\" -le 128 || ")
                .append("reject TOKEN_SIZE; ")
                .append("case \"$bridge_token\" in *[!A-Za-z0-9_-]*) reject TOKEN_CHARS;; esac; ")
                .append("extra=; if IFS= read -r -d '' -n 3 extra; then reject TRAILING_DATA; fi; ")
                .append("case \"$extra\" in ''|$'\\n'|$'\\r\\n') ;; *) reject TRAILING_DATA;; esac; ")
                .append("printf '%s' \"$bridge_token\" > \"$stage/token\"; unset bridge_token encoded; ");
        // Every destination is checked before any file moves, so a symlink or non-regular file at
        // any target aborts with no asset replaced.
        for (int index = 0; index < targets.length; index++) {
            String target = targets[index];
            script.append("test ! -L \"$runtime_home/").append(target).append("\" || reject DEST_")
                    .append(index).append("; ")
                    .append("{ test ! -e \"$runtime_home/").append(target).append("\" || ")
                    .append("test -f \"$runtime_home/").append(target).append("\"; } || reject DEST_")
                    .append(index).append("; ");
        }
        // Applies the same symlink and regular-file rule to the bridge token destination before
        // anything is committed.
        script.append("token_file=\"$config_dir/device_bridge_token\"; ")
                .append("test ! -L \"$token_file\" || reject DEST_TOKEN; ")
                .append("{ test ! -e \"$token_file\" || test -f \"$token_file\"; } || reject DEST_TOKEN; ");
        // Files are moved out of the stage only after all checks pass. The EXIT trap then removes
        // the emptied stage directory.
        for (int index = 0; index < targets.length; index++) {
            script.append("chmod 600 \"$stage/").append(index).append("\"; ")
                    .append("mv -f -- \"$stage/").append(index).append("\" \"$runtime_home/")
                    .append(targets[index]).append("\"; ");
        }
        // Prints SHARK_ASSETS_READY once files are in place. With no agent binary it reports
        // SHARK_RUNTIME_REQUIRED and exits 0. Otherwise it enables the plugin through a run_agent
        // with no timeout, discarding the plugin's output so only the marker lines reach stdout.
        script.append("chmod 600 \"$stage/token\"; mv -f -- \"$stage/token\" \"$token_file\"; ")
                .append("printf 'SHARK_ASSETS_READY\\n'; ")
                .append("if ! type -P hermes >/dev/null 2>&1 && ! type -P shark >/dev/null 2>&1; then ")
                .append("printf 'SHARK_RUNTIME_REQUIRED\\n'; exit 0; fi; ")
                .append(AGENT_COMMAND)
                .append("run_agent() { \"$@\"; }; ")
                .append("run_agent_cli \"$agent_path\" plugins enable shark-android-computer-use ")
                .append("--no-allow-tool-override < /dev/null >/dev/null; ")
                .append("printf 'SHARK_SKILLS_READY SHARK_PLUGIN_READY\\n'");
        // The label shark-skill-installer is $0; the script takes no positional arguments and
        // reads everything from stdin.
        return new TermuxCommandSpec(
                "/data/data/com.termux/files/usr/bin/bash",
                new String[]{"-lc", script.toString(), "shark-skill-installer"},
                payload.toString()
        );
    }

    /**
     * Saves the given key together with whatever ModelConfiguration.defaultConfiguration returns.
     */
    static TermuxCommandSpec forModelCredential(String apiKey) {
        return forModelConfiguration(ModelConfiguration.defaultConfiguration(), apiKey);
    }

    /**
     * Refuses to run without timeout (exit 69). Any symlinked config directory or file, or a file
     * owned by someone else, exits 78. The probe runs in a subshell that un-exports the loaded
     * secrets and unsets every exported variable except PATH, PREFIX, HOME and TMPDIR. It isolates
     * the agent in a temporary home with a 64-block file-size limit and a 45-second timeout. Exit
     * 124 or 137 is reported as a timeout; any non-empty reply counts as success.
     */
    static TermuxCommandSpec forModelConnectionTest() {
        String script = "set +x; set -eu; umask 077; "
                + "command -v timeout >/dev/null 2>&1 || { printf 'Shark connection test requires timeout support.\\n' >&2; exit 69; }; "
                + "for directory in \"$HOME/.config\" \"$HOME/.config/shark\"; do "
                + "test ! -L \"$directory\" || { printf 'Unsafe Shark model configuration directory.\\n' >&2; exit 78; }; done; "
                + "for field in model_provider model_name model_base_url model_api_key deepseek_api_key; do "
                + "file=\"$HOME/.config/shark/$field\"; [ ! -L \"$file\" ] && { [ ! -e \"$file\" ] || { [ -f \"$file\" ] && [ -O \"$file\" ]; }; } || "
                + "{ printf 'Unsafe Shark model configuration file.\\n' >&2; exit 78; }; done; "
                + MODEL_AUTH + AGENT_COMMAND
                + "probe_directory=$(mktemp -d \"$config_dir/model-probe.XXXXXXXX\"); "
                + "trap 'rm -r -- \"$probe_directory\" >/dev/null 2>&1 || true' EXIT; trap 'exit 130' HUP INT TERM; "
                + "probe_status=0; "
                + "( { export -n api_key provider cli_provider key_env model base_url agent_path probe_directory; "
                + "while IFS= read -r inherited; do case \"$inherited\" in "
                + "(PATH|PREFIX|HOME|TMPDIR) ;; (*) unset \"$inherited\" 2>/dev/null || exit 64;; esac; "
                + "done < <(compgen -e); "
                + "export HERMES_HOME=\"$probe_directory\" HERMES_SAFE_MODE=1 HERMES_IGNORE_USER_CONFIG=1 HERMES_IGNORE_RULES=1; "
                + "cd \"$probe_directory\"; ulimit -f 64 || exit 69; "
                + "run_agent() { exec timeout -k 3s 45s \"$@\"; }; "
                + "run_model_agent \"$agent_path\" --safe-mode -t context_engine "
                + "-z 'Shark connection check. Do not call any tools. Reply only SHARK_CONNECTION_OK.' < /dev/null; } > \"$probe_directory/reply\" 2>/dev/null ) || probe_status=$?; "
                + "if [ \"$probe_status\" -ne 0 ]; then case \"$probe_status\" in "
                + "124|137) printf 'Shark model connection timed out.\\n' >&2;; "
                + "*) printf 'Shark model connection failed; check the saved model, credential and network.\\n' >&2;; esac; exit \"$probe_status\"; fi; "
                + "reply=$(LC_ALL=C tr -d '[:space:]' < \"$probe_directory/reply\"); "
                + "[ -n \"$reply\" ] || { printf 'Shark model connection returned an empty response.\\n' >&2; exit 65; }; "
                + "unset reply api_key; printf 'SHARK_MODEL_CONNECTION_READY\\n'";
        // Reads no stdin; the probe itself redirects the agent's input from /dev/null.
        return new TermuxCommandSpec(
                "/data/data/com.termux/files/usr/bin/bash",
                new String[]{"-lc", script, "shark-model-connection-test"},
                null
        );
    }

    /**
     * An empty credential means keep the stored key, and the script then rewrites only model_name.
     * That is allowed only when the provider and base URL are unchanged and the stored key is 8 to
     * 4096 bytes with no line break.
     */
    static TermuxCommandSpec forModelConfiguration(
            ModelConfiguration configuration,
            String credential) {
        if (configuration == null) {
            throw new IllegalArgumentException("模型配置不能为空。");
        }
        // Trimming comes first, so a credential that is only whitespace becomes the empty
        // keep-stored-key case.
        String key = credential == null ? "" : credential.trim();
        // An empty key passes. A 7-character key fails, as does a 4097-character key or one
        // containing CR or LF, since the key is sent as one stdin line.
        if ((!key.isEmpty() && key.length() < 8)
                || key.length() > 4096
                || key.indexOf('\n') >= 0 || key.indexOf('\r') >= 0) {
            throw new IllegalArgumentException("请输入有效的模型 API Key。");
        }
        // Reads four lines and rejects leftover input the same way the skill installer does. Each
        // new value is staged and each old file is backed up before committing=1. If a mv fails
        // during commit, the EXIT trap restores backups, or deletes fields that had none. If
        // restoring fails, the trap keeps the staging directory and exits 78.
        String script = "set +x; set -eu; umask 077; fail() { printf '%s\\n' \"$1\" >&2; exit 78; }; "
                + "config_dir=\"$HOME/.config/shark\"; "
                + "IFS= read -r provider; IFS= read -r model; IFS= read -r base_url; IFS= read -r model_key; "
                + "extra=; if IFS= read -r -d '' -n 3 extra; then fail 'Invalid Shark model configuration payload.'; fi; "
                + "case \"$extra\" in ''|$'\\n'|$'\\r\\n') ;; *) fail 'Invalid Shark model configuration payload.';; esac; "
                + "case \"$provider\" in deepseek|alibaba|zai|kimi-coding-cn|minimax-cn|openai-api|"
                + "anthropic|gemini|xai|openrouter|opencode-go) ;; "
                + "custom-openai) test -n \"$base_url\";; *) exit 64;; esac; "
                + "test -n \"$model\"; test \"${#model}\" -le 200; test \"${#base_url}\" -le 500; "
                + "test \"${#model_key}\" -le 4096; "
                + "for directory in \"$HOME/.config\" \"$config_dir\"; do "
                + "[ ! -L \"$directory\" ] && { [ ! -e \"$directory\" ] || { [ -d \"$directory\" ] && [ -O \"$directory\" ]; }; } || fail 'Unsafe Shark model configuration directory.'; done; "
                + "fields='model_provider model_name model_base_url model_api_key'; "
                + "for field in $fields; do file=\"$config_dir/$field\"; [ ! -L \"$file\" ] && { [ ! -e \"$file\" ] || { [ -f \"$file\" ] && [ -O \"$file\" ]; }; } || "
                + "fail 'Unsafe Shark model configuration file.'; done; "
                + "if [ -z \"$model_key\" ]; then for field in $fields; do "
                + "[ -f \"$config_dir/$field\" ] || fail 'Shark model credential is not configured; enter an API Key.'; done; "
                + "stored_provider=$(< \"$config_dir/model_provider\"); stored_base=$(< \"$config_dir/model_base_url\"); "
                + "[ \"$provider\" = \"$stored_provider\" ] && [ \"$base_url\" = \"$stored_base\" ] || "
                + "fail 'Changing model provider or endpoint requires a new API Key.'; "
                + "key_bytes=$(wc -c < \"$config_dir/model_api_key\"); [ \"$key_bytes\" -ge 8 ] && [ \"$key_bytes\" -le 4096 ] && "
                + "[ \"$(wc -l < \"$config_dir/model_api_key\")\" -eq 0 ] || "
                + "fail 'Stored Shark model credential is invalid; enter an API Key.'; "
                + "stored_key=$(< \"$config_dir/model_api_key\"); case \"$stored_key\" in *$'\\r'*) "
                + "fail 'Stored Shark model credential is invalid; enter an API Key.';; esac; fields=model_name; "
                + "else test \"${#model_key}\" -ge 8; fi; mkdir -p \"$config_dir\"; chmod 700 \"$config_dir\"; "
                + "staging_dir=$(mktemp -d \"$config_dir/.model-save.XXXXXX\"); committing=0; "
                + "cleanup() { save_status=$?; rollback_failed=0; "
                + "if [ \"$committing\" = 1 ]; then for field in $fields; do "
                + "if [ -f \"$staging_dir/old_$field\" ]; then mv -f \"$staging_dir/old_$field\" \"$config_dir/$field\" || rollback_failed=1; "
                + "else rm -f \"$config_dir/$field\"; fi; done; fi; "
                + "if [ \"$rollback_failed\" = 1 ]; then printf 'Shark model configuration recovery needs attention; private backup retained.\\n' >&2; exit 78; fi; "
                + "for field in $fields; do rm -f \"$staging_dir/new_$field\" \"$staging_dir/old_$field\"; done; "
                + "rmdir \"$staging_dir\"; exit \"$save_status\"; }; "
                + "trap cleanup EXIT; trap 'exit 130' HUP INT TERM; "
                + "for field in $fields; do "
                + "if [ -f \"$config_dir/$field\" ]; then cp \"$config_dir/$field\" \"$staging_dir/old_$field\"; fi; "
                + "case \"$field\" in model_provider) value=$provider;; model_name) value=$model;; "
                + "model_base_url) value=$base_url;; model_api_key) value=$model_key;; esac; "
                + "printf '%s' \"$value\" > \"$staging_dir/new_$field\"; "
                + "chmod 600 \"$staging_dir/new_$field\"; done; "
                + "committing=1; for field in $fields; do "
                + "mv -f \"$staging_dir/new_$field\" \"$config_dir/$field\"; done; committing=0; "
                + "printf 'SHARK_MODEL_KEY_READY\\n'";
        // The line order must match the script's reads: provider id, model, base URL, key.
        String payload = configuration.provider.storageId() + "\n"
                + configuration.model + "\n"
                + configuration.baseUrl + "\n"
                + key + "\n";
        return new TermuxCommandSpec(
                "/data/data/com.termux/files/usr/bin/bash",
                new String[]{"-lc", script, "shark-model-configuration"},
                payload
        );
    }

    /**
     * Scans /proc for command lines containing "hermes --provider " or "shark --provider ", the
     * form run_model_agent produces, and skips its own shell. Each match gets SIGTERM, with
     * failures ignored. SHARK_CANCELLED is printed even when nothing matched.
     */
    static TermuxCommandSpec forCancelHermes() {
        String script = "for proc in /proc/[0-9]*; do pid=${proc##*/}; "
                + "[ \"$pid\" = \"$$\" ] && continue; "
                + "cmd=$(tr '\\000' ' ' < \"$proc/cmdline\" 2>/dev/null || true); "
                + "case \"$cmd\" in *'hermes --provider '*|*'shark --provider '*) "
                + "kill -TERM \"$pid\" 2>/dev/null || true;; esac; done; "
                + "printf 'SHARK_CANCELLED\\n'";
        // Takes no stdin or positional values; the label shark-agent-cancel is $0.
        return new TermuxCommandSpec(
                "/data/data/com.termux/files/usr/bin/bash",
                new String[]{"-lc", script, "shark-agent-cancel"},
                null
        );
    }
}
