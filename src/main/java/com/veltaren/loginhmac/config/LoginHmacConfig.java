package com.veltaren.loginhmac.config;

/**
 * Exemplo de arquivo de configuração para o SDK.
 * Altere os campos conforme o seu projeto.
 * ATENÇÃO: Não altere os valores das variáveis finais.
 */
public class LoginHmacConfig {


    // Chave fornecida na administração, relação de chaves.
    public static final String LOGIN_SECRET_ID = "YOUR_LOGIN_SECRET_ID";

    // Tamanho mínimo da senha.
    public static final int LOGIN_MIN_PASSWORD_LENGHT = 4;

    // Formato de data utilizado pelo servidor.
    // Não altere esse formato sem contatar o administrador do projeto.
    public static final String LOGIN_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    // Nome do arquivo de SharedPreferences que será criado e salvo no dispositivo.
    public static final String PREFS_USER = "userloginprefs";

    // Campos que podem ser usados com preferences para os dados provenientes do usuário logado.
    // Adicione campos caso os dados do servidor sejam diferentes.
    // Evite nomes duplicados.
    public static final String PREFS_FIELD_USERPROFILEID = "userprofile_id";

    /**
     * These keys are entries inside the PREFS_USER file, so two constants with the same string
     * would read and write one shared entry.
     */
    public static final String PREFS_FIELD_USERID = "user_id";
    public static final String PREFS_FIELD_CONTAID = "conta_id";

    public static final String PREFS_FIELD_FIRSTNAME = "first_name";
    public static final String PREFS_FIELD_LASTNAME = "last_name";
    public static final String PREFS_FIELD_TELEFONE = "telefone";
    public static final String PREFS_FIELD_EMAIL = "email";
    public static final String PREFS_FIELD_USERNAME = "username";
    public static final String PREFS_FIELD_RESOURCEURI = "resource_uri";

    public static final String PREFS_FIELD_CIDADE = "cidade";
    public static final String PREFS_FIELD_ESTADO = "estado";

    public static final String PREFS_FIELD_IMAGE = "image";
    public static final String PREFS_FIELD_THUMBNAIL = "thumbnail";


    /************************************************
     *
     * Não altere nada abaixo desta linha.
     *
     ************************************************/




    private static LoginHmacConfig ourInstance = new LoginHmacConfig();

    /**
     * All members are static constants, so this instance carries no state and the constants can be
     * read directly.
     */
    public static LoginHmacConfig getInstance() {
        return ourInstance;
    }

    /**
     * The private constructor keeps ourInstance the only instance.
     */
    private LoginHmacConfig() {
    }
}
