package aca.libs;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 of UTF-8 text, both ways (mail bodies are stored so); nothing is encrypted.
 */
public class AfvCrypt
{
    public static String onEncodeStringBase64(String text)
    {
        return Base64.getEncoder().encodeToString((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
    }

    /** Accepts line breaks, as android.util.Base64.DEFAULT writes them. */
    public static String onDecodeStringBase64(String base64)
    {
        return new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.UTF_8);
    }
}
