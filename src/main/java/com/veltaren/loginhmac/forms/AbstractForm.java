package com.veltaren.loginhmac.forms;

import java.util.HashMap;

/**
 * Interface base com o método para o cadastro dos campos
 * e a conversão em parâmetros para o POST.
 */
public interface AbstractForm {
    /**
     * Keys are the field names sent to the server, in the same HashMap form the POST and PATCH
     * builders of HmacJsonRequest take.
     */
    public HashMap<String, String> toPostParams();
}
