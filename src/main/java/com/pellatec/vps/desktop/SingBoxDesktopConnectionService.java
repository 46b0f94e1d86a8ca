/*
 * Runs the sing-box core as a child process on Windows to connect to one node: it writes a JSON
 * config built from the node, starts the core and watches it for a short grace period. If that
 * direct launch dies with an access-denied message, or with exit code 1 and no output, it retries
 * through a PowerShell script started with RunAs and tracks that launch by PID rather than by
 * Process handle. Process output is pumped on a daemon thread into a bounded buffer that failure
 * messages quote.
 */
package com.pellatec.vps.desktop;

import com.pellatec.vps.data.VpnNode;
import com.pellatec.vps.vpn.SingBoxConfigBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class SingBoxDesktopConnectionService implements DesktopConnectionService {

    /**
     * Every generated file lives in this directory under the user's home; connect creates it if it
     * is missing.
     */
    private final Path workDir;
    private final Path configPath;
    private final Path elevatedLogPath;
    private final Path elevatedScriptPath;
    /**
     * A daemon thread never keeps the JVM alive. With a single thread, a new pump waits until the
     * previous process's output stream closes.
     */
    private final ExecutorService logExecutor;

    private Process process;
    /**
     * PID reported by the elevated PowerShell launch, or null; the core runs as a child of that
     * script.
     */
    private Long elevatedProcessId;
    private String activeNodeId = "";
    private String statusMessage = "Disconnected";
    /**
     * Guarded by its own monitor, not by this object's: connect holds that one while it waits for
     * the core, and the log pump must still be able to append meanwhile.
     */
    private final StringBuilder recentLogs = new StringBuilder();

    public SingBoxDesktopConnectionService() {
        workDir = Paths.get(System.getProperty("user.home"), ".dogevps-desktop");
        configPath = workDir.resolve("sing-box-active.json");
        elevatedLogPath = workDir.resolve("sing-box-active.log");
        elevatedScriptPath = workDir.resolve("sing-box-elevated.ps1");
        logExecutor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "desktop-sing-box-log");
            thread.setDaemon(true);
            return thread;
        });
    }

    @Override
    public synchronized boolean isConnected() {
        return isDirectProcessAlive() || isElevatedProcessAlive();
    }

    @Override
    public synchronized String getStatusMessage() {
        return statusMessage;
    }

    @Override
    public synchronized String getActiveNodeId() {
        return activeNodeId;
    }

    @Override
    public boolean isAvailable() {
        return findExecutable() != null;
    }

    @Override
    public String getAvailabilityMessage() {
        Path executable = findExecutable();
        if (executable == null) {
            return "sing-box.exe not found. Put it under desktop/runtime/sing-box.exe.";
        }
        return "Connection engine ready: " + executable.toAbsolutePath();
    }

    /**
     * Stops any previous core, writes a fresh config, clears old logs, then starts the core
     * directly and gives it 1.4 s to stay up. If it dies, it decides from the exit code and logs
     * whether to try elevated, which gets 1.8 s. Every failure path clears activeNodeId and
     * throws. The sleeps hold this object's monitor, so the status getters block meanwhile.
     */
    @Override
    public synchronized void connect(VpnNode node) throws Exception {
        Path executable = findExecutable();
        if (executable == null) {
            throw new IllegalStateException(getAvailabilityMessage());
        }
        disconnect();
        Files.createDirectories(workDir);
        // Removes the stale log and script so collectFailureLogs cannot quote output from an
        // earlier attempt.
        Files.deleteIfExists(elevatedLogPath);
        Files.deleteIfExists(elevatedScriptPath);
        Files.writeString(configPath, SingBoxConfigBuilder.build(node), StandardCharsets.UTF_8);
        activeNodeId = node.getId();
        statusMessage = "Connecting " + node.getDisplayLocation();
        synchronized (recentLogs) {
            recentLogs.setLength(0);
        }

        Process directProcess = startDirectProcess(executable);
        process = directProcess;
        pumpLogs(directProcess);
        // Survival after 1.4 s counts as success; a core that dies later shows up only through
        // isConnected.
        sleepQuietly(1400L);
        if (directProcess.isAlive()) {
            statusMessage = "Connected (desktop core running)";
            return;
        }

        // Gives the pump thread time to drain output the dead process already wrote, so the retry
        // check can see it.
        waitForLogsToFlush();

        // Read only after isAlive returned false, when exitValue cannot throw
        // IllegalThreadStateException.
        int exitCode = directProcess.exitValue();
        process = null;
        String failureLogs = collectFailureLogs();
        // For example, exit code 1 with no output, or any output containing "access is denied",
        // leads to the elevated attempt; exit code 2 with logs goes straight to failure.
        if (shouldRetryElevated(exitCode, failureLogs)) {
            statusMessage = "Waiting for Windows admin approval...";
            elevatedProcessId = launchElevatedWrapper(executable);
            // Null means the wrapper failed, threw, or printed no parsable PID; the reason is
            // appended to the log buffer.
            if (elevatedProcessId == null) {
                activeNodeId = "";
                statusMessage = "Connection failed";
                throw new IllegalStateException(buildFailureMessage(exitCode));
            }
            sleepQuietly(1800L);
            if (isElevatedProcessAlive()) {
                statusMessage = "Connected (admin launcher running)";
                return;
            }
            // The elevated core died within 1.8 s; its output went to the log file, which
            // collectFailureLogs reads only if the in-memory buffer is empty.
            waitForLogsToFlush();
            elevatedProcessId = null;
        }

        activeNodeId = "";
        statusMessage = "Connection failed";
        throw new IllegalStateException(buildFailureMessage(exitCode));
    }

    /**
     * Copies both handles into locals and clears the fields, then stops them: the direct core gets
     * destroy and up to 2 s to exit, and the elevated one a forced taskkill of its process tree.
     * With nothing tracked it only resets the state, so connect can call it unconditionally.
     */
    @Override
    public synchronized void disconnect() {
        Process running = process;
        Long runningElevatedProcessId = elevatedProcessId;
        process = null;
        elevatedProcessId = null;
        activeNodeId = "";
        if (running != null) {
            running.destroy();
            try {
                running.waitFor(2L, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
        if (runningElevatedProcessId != null) {
            stopElevatedProcess(runningElevatedProcessId);
        }
        statusMessage = "Disconnected";
    }

    /**
     * Runs "<exe> run -c <config>" from the work directory with stderr merged into stdout, so one
     * pump reads all output.
     */
    private Process startDirectProcess(Path executable) throws IOException {
        List<String> command = new ArrayList<>();
        command.add(executable.toAbsolutePath().toString());
        command.add("run");
        command.add("-c");
        command.add(configPath.toAbsolutePath().toString());

        ProcessBuilder builder = new ProcessBuilder(command);
        builder.directory(workDir.toFile());
        builder.redirectErrorStream(true);
        return builder.start();
    }

    /**
     * A non-elevated PowerShell uses Start-Process -Verb RunAs, which raises the Windows UAC
     * prompt, to start a hidden PowerShell running the generated script, and prints its id through
     * -PassThru. Returns the first all-digit output line as a Long, or null on non-zero exit,
     * unparsable output or any exception.
     */
    private Long launchElevatedWrapper(Path executable) {
        try {
            writeElevatedScript(executable);
            String scriptFile = psQuote(elevatedScriptPath.toAbsolutePath().toString());
            String workingDirectory = psQuote(workDir.toAbsolutePath().toString());
            String script = "$proc = Start-Process -FilePath 'powershell.exe' -ArgumentList @('-NoProfile','-ExecutionPolicy','Bypass','-File','"
                    + scriptFile + "') -WorkingDirectory '" + workingDirectory + "' -WindowStyle Hidden -Verb RunAs -PassThru; Write-Output $proc.Id";

            ProcessBuilder builder = new ProcessBuilder("powershell.exe", "-NoProfile", "-ExecutionPolicy", "Bypass", "-Command", script);
            builder.directory(workDir.toFile());
            builder.redirectErrorStream(true);
            Process wrapper = builder.start();
            String output;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(wrapper.getInputStream(), StandardCharsets.UTF_8))) {
                output = reader.lines().reduce("", (left, right) -> left + "\n" + right).trim();
            }
            // If the wrapper is still running after 10 s, exitValue throws and the outer catch
            // returns null.
            wrapper.waitFor(10L, TimeUnit.SECONDS);
            if (wrapper.exitValue() != 0) {
                appendLog("Elevation wrapper failed: " + output);
                return null;
            }
            for (String line : output.split("\\R")) {
                String trimmed = line.trim();
                if (trimmed.matches("\\d+")) {
                    return Long.parseLong(trimmed);
                }
            }
            appendLog("Unable to parse elevated process id: " + output);
            return null;
        } catch (Exception exception) {
            appendLog("Failed to launch elevated wrapper: " + exception.getMessage());
            return null;
        }
    }

    /**
     * The elevated console is hidden and not piped back here, so the script redirects every output
     * stream (*>) into the log file; ErrorActionPreference Stop ends the script on the first
     * error.
     */
    private void writeElevatedScript(Path executable) throws IOException {
        String binary = psQuote(executable.toAbsolutePath().toString());
        String configFile = psQuote(configPath.toAbsolutePath().toString());
        String logFile = psQuote(elevatedLogPath.toAbsolutePath().toString());
        String scriptBody = "$ErrorActionPreference = 'Stop'\n"
                + "& '" + binary + "' run -c '" + configFile + "' *> '" + logFile + "'\n";
        Files.writeString(elevatedScriptPath, scriptBody, StandardCharsets.UTF_8);
    }

    /**
     * /T also ends the core the script started and /F forces it; failures are ignored because the
     * fields are already cleared.
     */
    private void stopElevatedProcess(long processId) {
        try {
            ProcessBuilder builder = new ProcessBuilder("taskkill", "/PID", String.valueOf(processId), "/T", "/F");
            builder.directory(workDir.toFile());
            builder.redirectErrorStream(true);
            Process stopper = builder.start();
            stopper.waitFor(5L, TimeUnit.SECONDS);
        } catch (Exception ignored) {
        }
    }

    private boolean isDirectProcessAlive() {
        return process != null && process.isAlive();
    }

    private boolean isElevatedProcessAlive() {
        return elevatedProcessId != null && ProcessHandle.of(elevatedProcessId).map(ProcessHandle::isAlive).orElse(false);
    }

    private boolean shouldRetryElevated(int exitCode, String logs) {
        String lowerLogs = logs.toLowerCase(Locale.ROOT);
        if (lowerLogs.contains("access is denied")) {
            return true;
        }
        return exitCode == 1 && logs.isBlank();
    }

    private void waitForLogsToFlush() {
        sleepQuietly(220L);
    }

    private void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Reads lines until the process's output ends; a read error adds a single marker line instead.
     */
    private void pumpLogs(Process started) {
        logExecutor.submit(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(started.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    appendLog(line);
                }
            } catch (IOException ignored) {
                appendLog("Connection log stream closed");
            }
        });
    }

    /**
     * Keeps only the last 3200 characters: a buffer that reaches 3300 loses its first 100,
     * possibly in mid-line.
     */
    private void appendLog(String line) {
        if (line == null || line.isEmpty()) {
            return;
        }
        synchronized (recentLogs) {
            recentLogs.append(line).append('\n');
            int max = 3200;
            if (recentLogs.length() > max) {
                recentLogs.delete(0, recentLogs.length() - max);
            }
        }
    }

    /**
     * Prefers the in-memory buffer from the direct run and falls back to the elevated log file
     * only when that buffer is empty; the file text is trimmed and cut to its last 3200
     * characters.
     */
    private synchronized String collectFailureLogs() {
        String logs;
        synchronized (recentLogs) {
            logs = recentLogs.toString().trim();
        }
        if (!logs.isEmpty()) {
            return logs;
        }
        if (Files.isRegularFile(elevatedLogPath)) {
            try {
                String fileLogs = Files.readString(elevatedLogPath, StandardCharsets.UTF_8).trim();
                if (fileLogs.isEmpty()) {
                    return "";
                }
                int max = 3200;
                return fileLogs.length() <= max ? fileLogs : fileLogs.substring(fileLogs.length() - max);
            } catch (IOException ignored) {
                return "";
            }
        }
        return "";
    }

    /**
     * The exit code passed in is always the direct launch's, even after an elevated attempt.
     */
    private synchronized String buildFailureMessage(int exitCode) {
        String logs = collectFailureLogs();
        String lowerLogs = logs.toLowerCase(Locale.ROOT);

        if (lowerLogs.contains("access is denied")) {
            return "sing-box start failed: Windows denied TUN setup.\n"
                    + "Please relaunch DogeVpsDesktop.exe as Administrator and allow the UAC prompt.\n\n"
                    + logs;
        }

        if (logs.isEmpty()) {
            return "sing-box start failed with exit code " + exitCode
                    + ".\nIf Windows shows a UAC prompt, please allow it and try again.";
        }
        return "sing-box start failed with exit code " + exitCode + "\n\n" + logs;
    }

    // Escapes a value for use inside a single-quoted PowerShell string.
    private String psQuote(String value) {
        return value.replace("'", "''");
    }

    /**
     * Tries the environment override if it names an existing file, then five relative candidates
     * under each root from candidateRoots, then each PATH entry split on ';'. The first regular
     * file found wins; otherwise null.
     */
    private Path findExecutable() {
        String envPath = System.getenv("DOGEVPS_SING_BOX");
        if (envPath != null && !envPath.isEmpty()) {
            Path path = Paths.get(envPath);
            if (Files.isRegularFile(path)) {
                return path;
            }
        }

        String[] candidates = new String[]{
                "desktop/runtime/sing-box/sing-box.exe",
                "desktop/runtime/sing-box.exe",
                "runtime/sing-box/sing-box.exe",
                "runtime/sing-box.exe",
                "sing-box.exe"
        };
        for (Path root : candidateRoots()) {
            for (String candidate : candidates) {
                Path path = root.resolve(candidate).normalize();
                if (Files.isRegularFile(path)) {
                    return path;
                }
            }
        }

        String pathEnv = System.getenv("PATH");
        if (pathEnv != null && !pathEnv.isEmpty()) {
            String[] segments = pathEnv.split(";");
            for (String segment : segments) {
                if (segment == null || segment.isBlank()) {
                    continue;
                }
                Path path = Paths.get(segment.trim()).resolve("sing-box.exe");
                if (Files.isRegularFile(path)) {
                    return path;
                }
            }
        }
        return null;
    }

    private List<Path> candidateRoots() {
        List<Path> roots = new ArrayList<>();
        addRoot(roots, Paths.get(System.getProperty("user.dir")));
        for (Path root : applicationRoots()) {
            addRoot(roots, root);
        }
        return roots;
    }

    /**
     * Takes the jar's directory, or the class directory itself, plus up to two ancestors; a jar in
     * /app/lib gives /app/lib, /app and /. If resolving the location fails, it returns whatever
     * was added so far.
     */
    private List<Path> applicationRoots() {
        List<Path> roots = new ArrayList<>();
        try {
            Path codeSource = Paths.get(SingBoxDesktopConnectionService.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            Path base = Files.isDirectory(codeSource) ? codeSource : codeSource.getParent();
            addRoot(roots, base);
            if (base != null) {
                addRoot(roots, base.getParent());
                Path parent = base.getParent();
                if (parent != null) {
                    addRoot(roots, parent.getParent());
                }
            }
        } catch (Exception ignored) {
        }
        return roots;
    }

    /**
     * Normalizes to an absolute path before comparing, so the same directory reached two ways is
     * added once.
     */
    private void addRoot(List<Path> roots, Path root) {
        if (root == null) {
            return;
        }
        Path normalized = root.toAbsolutePath().normalize();
        if (!roots.contains(normalized)) {
            roots.add(normalized);
        }
    }
}
