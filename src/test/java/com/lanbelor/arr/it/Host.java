package com.lanbelor.arr.it;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * The packaged WAR in Payara Micro, booted once per test run (the first {@link #start} call) and
 * stopped when the test JVM ends. Paths and ports come from the system properties failsafe sets:
 * arr.war, arr.payara.jar, arr.root.dir, arr.log, arr.preboot, arr.http.port, arr.jvm.args (space separated).
 */
public final class Host {

  public static final String HOST = "127.0.0.1";
  public static final int HTTP_PORT = Integer.getInteger("arr.http.port", 18080);
  public static final String BASE_URL = "http://" + HOST + ":" + HTTP_PORT + "/audit";
  static final Path WAR = Path.of(System.getProperty("arr.war", "target/audit.war"));
  static final Path JAR = Path.of(System.getProperty("arr.payara.jar", "target/payara-micro.jar"));
  static final Path ROOT = Path.of(System.getProperty("arr.root.dir", "target/payara-root"));
  static final Path PREBOOT = Path.of(System.getProperty("arr.preboot", "payara-preboot.txt"));
  public static final Path LOG = Path.of(System.getProperty("arr.log", "target/payara.log"));
  static final long BOOT_SECONDS = Long.getLong("arr.boot.seconds", 240);

  private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
  private static Process process;
  private static boolean cleaned;
  private static String[] lastArgs = new String[0];

  /** Status, body and Location header of one HTTP exchange. */
  public record Response(int status, String body, String location) { }

  private Host() { }

  /** Boots the WAR unless it runs already; the first boot of a run starts from an empty root dir. */
  public static synchronized void start(String... extraJvmArgs) {
    if (process != null && process.isAlive()) {
      return;
    }
    try {
      if (!cleaned) {
        cleaned = true;
        deleteTree(ROOT);
        Files.deleteIfExists(LOG);
        Runtime.getRuntime().addShutdownHook(new Thread(Host::stop));
      }
      Files.createDirectories(ROOT);
      // A kept domain.xml redeploys the last WAR before --deploy replaces it (two starts, one stop);
      // without it Payara writes a fresh one. The H2 database (lib/databases) stays.
      Files.deleteIfExists(ROOT.resolve("config/domain.xml"));
      Files.deleteIfExists(ROOT.resolve("config/domain.xml.bak"));
      List<String> cmd = new ArrayList<>(List.of(javaBin()));
      for (String a : System.getProperty("arr.jvm.args", "").trim().split("\\s+")) {
        if (!a.isEmpty()) cmd.add(a);
      }
      cmd.addAll(Arrays.asList(extraJvmArgs));
      cmd.addAll(List.of("-jar", JAR.toString(), "--deploy", WAR.toString(), "--nocluster",
          "--port", String.valueOf(HTTP_PORT), "--rootDir", ROOT.toString(),
          "--prebootcommandfile", PREBOOT.toString()));
      long offset = Files.exists(LOG) ? Files.size(LOG) : 0;
      long t0 = System.nanoTime();
      process = new ProcessBuilder(cmd).redirectErrorStream(true)
          .redirectOutput(ProcessBuilder.Redirect.appendTo(LOG.toFile())).start();
      lastArgs = extraJvmArgs.clone();
      long deadline = t0 + BOOT_SECONDS * 1_000_000_000L;
      while (!logSince(offset).contains(" ready in ")) {
        if (!process.isAlive() || System.nanoTime() > deadline) {
          stop();
          throw new IllegalStateException("Payara Micro did not come up, see " + LOG);
        }
        Thread.sleep(250);
      }
      System.out.printf("Payara Micro up in %d ms (log %s)%n", (System.nanoTime() - t0) / 1_000_000, LOG);
    } catch (IOException | InterruptedException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Stops the server gracefully (SIGTERM, so undeployment and @PreDestroy run) and waits. */
  public static synchronized void stop() {
    if (process == null) {
      return;
    }
    try {
      process.destroy();
      if (!process.waitFor(25, java.util.concurrent.TimeUnit.SECONDS)) {
        process.destroyForcibly().waitFor();
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    process = null;
  }

  /** Stops and starts again on the same root dir (the H2 database is kept); no args: the last ones. */
  public static synchronized void restart(String... extraJvmArgs) {
    String[] args = extraJvmArgs.length == 0 ? lastArgs : extraJvmArgs;
    stop();
    start(args);
  }

  /** The server log written since the first boot of this run. */
  public static String log() {
    return logSince(0);
  }

  public static Response get(String path) {
    return send("GET", path, null, null);
  }

  /** One HTTP exchange with the WAR; path is relative to /audit, e.g. "/statistics"; headers are name, value pairs. */
  public static Response send(String method, String path, String contentType, String body, String... headers) {
    HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(BASE_URL + path)).timeout(Duration.ofSeconds(60));
    if (contentType != null) b.header("Content-Type", contentType);
    if (headers.length > 0) b.headers(headers);
    b.method(method, body == null ? HttpRequest.BodyPublishers.noBody()
        : HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
    try {
      HttpResponse<String> r = HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
      return new Response(r.statusCode(), r.body(), r.headers().firstValue("Location").orElse(null));
    } catch (IOException | InterruptedException e) {
      throw new IllegalStateException(method + " " + path, e);
    }
  }

  private static String logSince(long offset) {
    try {
      byte[] all = Files.exists(LOG) ? Files.readAllBytes(LOG) : new byte[0];
      return new String(all, (int) Math.min(offset, all.length), all.length - (int) Math.min(offset, all.length),
          StandardCharsets.UTF_8);
    } catch (IOException e) {
      return "";
    }
  }

  private static String javaBin() {
    return Path.of(System.getProperty("java.home"), "bin", "java").toString();
  }

  private static void deleteTree(Path dir) throws IOException {
    if (Files.exists(dir)) {
      try (Stream<Path> s = Files.walk(dir)) {
        for (Path p : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) {
          Files.delete(p);
        }
      }
    }
  }
}
