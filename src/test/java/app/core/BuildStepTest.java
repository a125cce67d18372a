/*
 * Tests the build step end to end on a copy of the compiled example. It seeds a zen database with
 * a table model, a list API, a menu, a flow and a data view. It then copies the example's classes
 * into a temporary application folder, compiles one extra controller there, and runs
 * ZenPluginProcessor in a child JVM whose settings file points at that database. Afterwards it
 * inspects the rewritten classes with javap and the exported config files, then starts the
 * rewritten example as its own process on a free port and checks its HTTP answers. Finally blocks
 * restore the machine's settings file, stop the process and delete the folder.
 */
package app.core;

import com.google.gson.JsonObject;
import com.velsavan.kit.JsonKit;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;

import static app.core.TestSupport.http;
import static app.core.TestSupport.post;
import static app.core.TestSupport.sql;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Issue 9: the build step on a copy of the example's compiled classes, with export, then the rewritten
 * example started in its own JVM in file mode.
 */
class BuildStepTest {
    /**
     * The zen database the export reads its definitions from; dropped and recreated on each run.
     */
    private static final String ZEN = "t_build_zen";
    /**
     * The business database that holds example_r9item, which the exported list API queries once
     * the example runs in file mode.
     */
    private static final String DB = "t_build";
    /**
     * A machine-wide file outside the project; the test overwrites it for the step and puts the
     * previous bytes back, or deletes it if it was absent.
     */
    private static final Path ZEN_PROPERTIES = Path.of("/etc/zeto/zen.properties");

    /**
     * The build step as a build runs it: working directory = the application's folder.
     */
    public static class Step {
        /**
         * The arguments are the app name, the classes folder, the application folder and a
         * boolean, in that order. preload() is called only after processApp in the same main, and
         * its value is printed so the parent can assert "preload=true" from the child's output.
         */
        public static void main(String[] args) throws Exception {
            ZenPluginProcessor.processApp(args[0], args[1], new File(args[2]), Boolean.parseBoolean(args[3]));
            System.out.println("preload=" + new example.Application().preload());
        }
    }

    @Test
    void rewritesExportsAndServes() throws Exception {
        // the zen database the export reads, and the business table its API runs on
        for (String db : new String[]{ZEN, DB}) {
            // Dropping first makes reruns start from empty databases.
            sql(null, "DROP DATABASE IF EXISTS " + db);
            sql(null, "CREATE DATABASE " + db + " CHARACTER SET utf8mb4");
        }
        String thor = new String(getClass().getClassLoader().getResourceAsStream("thor.sql").readAllBytes(), StandardCharsets.UTF_8);
        // Only the statements that contain CREATE are run; any other text between semicolons in
        // thor.sql is skipped.
        for (String statement : thor.split(";")) {
            if (statement.contains("CREATE")) sql(ZEN, statement);
        }
        // The model has only the id and name columns, so any other output name in an API over it
        // has no column.
        sql(ZEN, "INSERT INTO thor_table(name,app,columns,indices,update_gmt) VALUES('r9item','example',?,'[]',0)",
                "[{\"name\":\"id\",\"type\":5},{\"name\":\"name\",\"type\":2}]");
        // The outputs include "gone", which the r9item model lacks; the assertion on
        // config/list/r9items expects it to be dropped.
        sql(ZEN, "INSERT INTO thor_api(name,type,app,table_name,content) VALUES('r9items','list','example','r9item',?)",
                "{\"name\":\"r9items\",\"type\":\"list\",\"outputs\":[\"id\",\"name\",\"gone\"],\"order\":{\"name\":\"id\",\"type\":1}}");
        sql(ZEN, "INSERT INTO thor_menus(id,label,name,link,parent_id,`order`,type,role,status,app) VALUES('m1','Items','items','/items','',1,1,0,1,'example')");
        sql(ZEN, "INSERT INTO thor_flow(id,title,path,hook,params,app) VALUES('f1','Check','list/r9items','','[]','example')");
        sql(ZEN, "INSERT INTO thor_datav(id,config,data,output,app) VALUES('d1','{}','{\"k\":1}','{\"title\":\"dv\"}','example')");
        // The business table name is the app name, an underscore and the model name, so the list
        // API over r9item reads these two rows.
        sql(DB, "CREATE TABLE example_r9item(id varchar(24), name varchar(50))");
        sql(DB, "INSERT INTO example_r9item VALUES('1','ant'),('2','bee')");

        // a copy of the compiled classes, laid out as the application's folder
        Path dir = Files.createTempDirectory("r9-build");
        // target/classes under the temp folder mirrors a project layout, because the step runs
        // with the folder as its working directory.
        Path classes = dir.resolve("target/classes");
        Path compiled = Path.of(example.Application.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        try (Stream<Path> files = Files.walk(compiled)) {
            // Files.walk visits a directory before its contents, so each target directory exists
            // before files are copied into it.
            for (Path file : (Iterable<Path>) files::iterator) {
                Path to = classes.resolve(compiled.relativize(file).toString());
                if (Files.isDirectory(file)) Files.createDirectories(to);
                else Files.copy(file, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // Only the jar entries of the test classpath are kept. The class folders are dropped, so
        // child JVMs see the copied classes rather than the originals.
        String jars = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
                .filter(p -> p.endsWith(".jar")).collect(Collectors.joining(File.pathSeparator));
        // The test classes folder is needed on the step's classpath for the Step class itself.
        String tests = Path.of(getClass().getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        // a controller whose method takes an int
        Path counter = Files.writeString(dir.resolve("R18Count.java"), "package example; @com.velsavan.annotation.AccessRole(com.velsavan.enums.ZenRole.ANONYMITY)"
                + " public class R18Count extends com.velsavan.ZenController { public com.velsavan.ZenResult count(int n) { return com.velsavan.ZenResult.success(\"\" + n); } }");
        // Compiles R18Count straight into the copied classes, so the step also rewrites a
        // controller whose method takes a primitive int. An exit code of 0 means the compile
        // succeeded.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", classes + File.pathSeparator + jars, "-d", classes.toString(), counter.toString()));

        // the export reads the zen database's address from the machine's settings file
        byte[] saved = Files.exists(ZEN_PROPERTIES) ? Files.readAllBytes(ZEN_PROPERTIES) : null;
        // Collects the step's combined stdout and stderr, used below both as the checked text and
        // as the failure message.
        String step;
        try {
            Files.createDirectories(ZEN_PROPERTIES.getParent());
            // zenDbHost is the shared JDBC prefix followed by the zen database name, so the export
            // reads the rows inserted above.
            Files.writeString(ZEN_PROPERTIES, "zenDbHost=" + TestSupport.JDBC + ZEN + "\nzenDbUser=zen\nzenDbPasswd=zen\n");
            // The step's classpath is the copied classes, then the test classes for Step, then the
            // jars. The string "true" becomes processApp's boolean fourth argument.
            step = run(dir, List.of(tool("java"), "-cp", classes + File.pathSeparator + tests + File.pathSeparator + jars,
                    Step.class.getName(), "example", classes.toString(), dir.toString(), "true"));
        } finally {
            // Restoring inside finally keeps the machine's file intact even when the step fails.
            if (saved == null) Files.deleteIfExists(ZEN_PROPERTIES);
            else Files.write(ZEN_PROPERTIES, saved);
        }
        assertTrue(step.contains("preload=true"), step);
        String hello = javap(classes, "example.Hello");
        // javap lists member signatures; a rewritten controller carries a $excute method taking a
        // String and a ZenData.
        assertTrue(hello.contains("$excute(java.lang.String, com.velsavan.ZenData)"), hello);
        assertTrue(javap(classes, "example.R18Count").contains("$excute(java.lang.String, com.velsavan.ZenData)"));
        // The step adds a public boolean preload() method to Application, which Step calls after
        // the rewrite.
        assertTrue(javap(classes, "example.Application").contains("public boolean preload()"));

        // config/ from the zen database; the output column the table lacks is pruned
        Path config = classes.resolve("config");
        // Exported config lands under the classes folder. The tables file is a JSON array whose
        // first model is r9item, the only one seeded.
        assertEquals("r9item", JsonKit.parseAsArray(Files.readString(config.resolve("tables"))).get(0).getAsJsonObject().get("name").getAsString());
        JsonObject api = JsonKit.parse(Files.readString(config.resolve("list/r9items")));
        // Of id, name and gone, only the two columns the model has are kept.
        assertEquals("[\"id\",\"name\"]", api.get("outputs").toString());
        assertTrue(Files.readString(config.resolve("menus")).contains("\"label\":\"Items\""));
        assertTrue(Files.readString(config.resolve("flows")).contains("\"title\":\"Check\""));
        assertTrue(Files.readString(config.resolve("dv_d1")).contains("\"data\":{\"k\":1}"));
        // The exported app file names the app itself as dbName.
        assertEquals("example", JsonKit.parse(Files.readString(config.resolve("app"))).get("dbName").getAsString());

        // the rewritten example, started in its own JVM without a zen database (file mode)
        try (ServerSocket socket = new ServerSocket(0)) {
            // TestSupport.port is shared state that http and post use to build their URLs.
            TestSupport.port = socket.getLocalPort();
        }
        Files.createDirectories(dir.resolve("config"));
        // The app folder's config/app.properties gives only the business database and no
        // zenDbHost, so the example starts in file mode.
        Files.writeString(dir.resolve("config/app.properties"), "dbHost=" + TestSupport.JDBC + DB + "\ndbUser=zen\ndbPasswd=zen\n");
        // Output goes to app.log in the app folder. Later assertions pass the log as their message
        // so a failure shows what the example printed.
        Process app = new ProcessBuilder(List.of(tool("java"), "-cp", classes + File.pathSeparator + jars,
                "example.Application", "-p" + TestSupport.port)).directory(dir.toFile())
                .redirectErrorStream(true).redirectOutput(dir.resolve("app.log").toFile()).start();
        try {
            // Polls up to 100 times at 100 ms, about 10 s, until the port accepts a connection. If
            // it never does, the loop just ends and the requests below fail.
            for (int i = 0; i < 100; i++) {
                try (Socket ignored = new Socket("127.0.0.1", TestSupport.port)) {
                    break;
                } catch (Exception e) {
                    Thread.sleep(100);
                }
            }
            assertEquals("hi bob before+after", JsonKit.parse(http("GET", "/api/hello/hi?name=bob", null).body()).get("message").getAsString(),
                    Files.readString(dir.resolve("app.log")));
            // A POST to the GET endpoint answers the error message string instead of a greeting.
            assertEquals("请求方式错误", post("/api/hello/hi", "{}").get("message").getAsString());
            // The list API runs from the exported config and returns both rows in id order, as its
            // order field on id asks.
            assertEquals("[{\"id\":\"1\",\"name\":\"ant\"},{\"id\":\"2\",\"name\":\"bee\"}]",
                    post("/do/list/r9items", "{}").get("data").toString(), Files.readString(dir.resolve("app.log")));
        } finally {
            app.destroy();
            // Waiting up to 10 s for the process to end comes before deleting the folder it writes
            // its log into.
            app.waitFor(10, TimeUnit.SECONDS);
            try (Stream<Path> files = Files.walk(dir)) {
                // Reverse order deletes each child before its parent, because File.delete leaves a
                // non-empty directory in place.
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }

    private static String tool(String name) {
        // Tools are taken from the running JVM's java.home, so child processes use the same Java
        // installation as the test.
        return Path.of(System.getProperty("java.home"), "bin", name).toString();
    }

    private static String javap(Path classes, String name) throws Exception {
        // Runs javap on one class name from the given classes folder and returns its printed
        // output.
        return run(classes, List.of(tool("javap"), "-cp", classes.toString(), name));
    }

    private static String run(Path dir, List<String> command) throws Exception {
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        // Reads the whole output before waitFor, so the child cannot block on a full pipe. The
        // assertion then fails if it has not exited within 120 s.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(120, TimeUnit.SECONDS));
        return out;
    }
}
