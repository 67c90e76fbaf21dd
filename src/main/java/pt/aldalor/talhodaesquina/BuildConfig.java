package pt.aldalor.talhodaesquina;

/**
 * The build's settings. The back office's address and the app's credentials there are settings:
 * the system properties backoffice.url, backoffice.username and backoffice.password override them.
 */
public final class BuildConfig {
    public static final String[] THEMES_ARRAY_NOT_PARSED = {"Chefs", "Contactos", "Sobre", "LocaisEntrega", "PoliticaPrivacidade"};
    public static boolean HAS_ADMOB = true;
    public static String BASE_URL = System.getProperty("backoffice.url", "http://127.0.0.1:8080/");
    public static String BACKOFFICE_USERNAME = System.getProperty("backoffice.username", "talhodaesquina");
    public static String BACKOFFICE_PASSWORD = System.getProperty("backoffice.password", "talhodaesquina");
}
