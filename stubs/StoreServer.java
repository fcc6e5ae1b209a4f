// 商店服务端替身（stand-in）：真实商店服务器无法获得，由它在 127.0.0.1 上代替。
// 在项目根目录运行 java stubs/StoreServer.java PORT（0 为任选端口），首行打印接口地址。
// POST /api/store：请求体用请求密钥解密（方案同 StoreApi），成功则答 code=1，
// data 为 stubs/catalogue.json（{base} 换成本服务地址）用响应密钥加密的结果；否则答 code=0。
// GET /files/NAME：stubs/files/ 下的图标与安装包，没有则 404。
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StoreServer {

    private static final String KEY_REQUEST = "REQUEST_KEY_HERE";
    private static final String KEY_RESPONSE = "RESPONSEKEY_HERE";
    private static final Path DIR = Paths.get("stubs");

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(
                new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        final String base = "http://127.0.0.1:" + server.getAddress().getPort();

        server.createContext("/api/store", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String reply;
                try {
                    aes(Cipher.DECRYPT_MODE, KEY_REQUEST, Base64.getDecoder().decode(body.trim()));
                    String catalogue = Files.readString(DIR.resolve("catalogue.json")).replace("{base}", base);
                    byte[] data = aes(Cipher.ENCRYPT_MODE, KEY_RESPONSE,
                            catalogue.getBytes(StandardCharsets.UTF_8));
                    reply = "{\"code\":1,\"msg\":\"\",\"data\":\""
                            + Base64.getEncoder().encodeToString(data) + "\"}";
                } catch (Exception e) {
                    reply = "{\"code\":0,\"msg\":\"请求无法解密\"}";
                }
                send(ex, 200, reply.getBytes(StandardCharsets.UTF_8));
            }
        });

        server.createContext("/files/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                Path name = Paths.get(ex.getRequestURI().getPath()).getFileName();
                Path file = DIR.resolve("files").resolve(name.toString());
                if (Files.isRegularFile(file)) {
                    send(ex, 200, Files.readAllBytes(file));
                } else {
                    send(ex, 404, "not found".getBytes(StandardCharsets.UTF_8));
                }
            }
        });

        server.start();
        System.out.println("store stand-in: " + base + "/api/store");
    }

    private static byte[] aes(int mode, String key, byte[] input) throws Exception {
        byte[] k = key.getBytes(StandardCharsets.UTF_8);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(k, "AES"), new IvParameterSpec(k));
        return c.doFinal(input);
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }
}
