/*
 * Renders FreeMarker templates from a classpath folder into strings. The private singleton
 * constructor builds the shared static Configuration, and getTemplate calls getInstance first so
 * the configuration exists before any lookup. It is built lazily on the first render. process
 * returns the rendered text or null on any lookup or render failure, and processChatTranscript
 * fixes the template name.
 */
package org.renbelio.im.chat;

import com.syratec.ac.util.LogUtil;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateExceptionHandler;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

public final class ChatTemplateUtil {
    /**
     * Template names resolve under this classpath folder; "chatTranscript.ftl" is looked up as
     * /org/renbelio/im/chat/templates/chatTranscript.ftl.
     */
    private static String TEMPLATE_STORAGE_LOC = "/org/renbelio/im/chat/templates";
    private static Configuration cfg;

    // InnerStaticClass as Singleton. Notice the lazy instantiation
    private static class SingletonHolder {
        private static final ChatTemplateUtil INSTANCE = new ChatTemplateUtil();
    }

    private static ChatTemplateUtil getInstance() {
        return SingletonHolder.INSTANCE;
    }

    // Private constructor; the single instance is created by SingletonHolder
    // and sets up the shared template configuration.
    private ChatTemplateUtil() {
        LogUtil.logDebug("Starting chat template engine...");

        try {
            cfg = new Configuration(Configuration.VERSION_2_3_22);
            cfg.setClassForTemplateLoading(ChatTemplateUtil.class, TEMPLATE_STORAGE_LOC);
            cfg.setDefaultEncoding("UTF-8");
            // Template errors are thrown as TemplateException, which process turns into a null
            // result, instead of being written into the output.
            cfg.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
        } catch (Exception e) {
            LogUtil.logException(e,"ChatTemplateUtil::ChatTemplateUtil() - Exception occurred during template engine creation...");
        }
    }

    private static Template getTemplate(final String templateName) {
        try {
            // Called only for its side effect: the first call initialises SingletonHolder, whose
            // constructor assigns cfg once. The JVM guards that class initialisation against
            // concurrent first calls. Without this call cfg would still be null here.
            getInstance();
            return cfg.getTemplate(templateName);
        } catch (IOException e) {
            LogUtil.logException(e, "ChatTemplateUtil::ChatTemplateUtil() - Exception occurred during template retrievall!");
            return null;
        }
    }

    /**
     * The model's keys are the names the template refers to. Any output written before a failure
     * is discarded and null is returned.
     */
    public static String process(final Map<String, Object> model, final String templateName) {
        final Template template = getTemplate(templateName);
        if (template == null) {
            return null;
        }
        final StringWriter wr = new StringWriter();
        try {
            template.process(model, wr);
            return wr.toString();
        } catch (TemplateException | IOException e) {
            LogUtil.logException(e, "ChatTemplateUtil::ChatTemplateUtil() - Exception occurred during template processing!");
            return null;
        }
    }

    public static String processChatTranscript(final Map<String, Object> model) {
        return ChatTemplateUtil.process(model, "chatTranscript.ftl");
    }
}
