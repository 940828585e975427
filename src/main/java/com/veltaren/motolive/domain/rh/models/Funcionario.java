/*
 * Gson-mapped holder for one person record: an id, first and last name, motorcycle model and
 * plate, phone, and two image paths. Each field is bound to a snake_case JSON key and marked
 * @Expose, so a Gson built with excludeFieldsWithoutExposeAnnotation still reads and writes it.
 * The string fields start as "" so a key absent from the JSON leaves an empty string instead of
 * null; getSocialName relies on that when it joins the two name parts.
 */
package com.veltaren.motolive.domain.rh.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Funcionario {

    /**
     * Unlike the string fields, the id has no default and stays null until it is set or parsed.
     */
    @Expose
    @SerializedName("id")
    private Long mId;
    @Expose
    @SerializedName("first_name")
    private String mFirstName = "";
    @Expose
    @SerializedName("last_name")
    private String mLastName = "";
    @Expose
    @SerializedName("moto_modelo")
    private String mMotoModelo = "";
    @Expose
    @SerializedName("moto_placa")
    private String mMotoPlaca = "";
    @Expose
    @SerializedName("telefone")
    private String mTelefone = "";
    @Expose
    @SerializedName("imagem")
    private String mImagem = "";
    @Expose
    @SerializedName("thumbnail")
    private String mThumbnail = "";

    public Long getId() {
        return mId;
    }

    public void setId(Long id) {
        this.mId = id;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public void setFirstName(String firstName) {
        this.mFirstName = firstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public void setLastName(String lastName) {
        this.mLastName = lastName;
    }

    /**
     * Adds a trailing space after the first name only when it is non-empty, so first "Ana" with
     * last "" gives "Ana ", and first "" with last "Lima" gives "Lima". Both names must be
     * non-null, since equals is called on them.
     */
    public String getSocialName() {
        String social_name = "";
        if( !this.mFirstName.equals("") ){
            social_name += this.mFirstName + " ";
        }
        if( !this.mLastName.equals("") ){
            social_name += this.mLastName;
        }
        return social_name;
    }

    public String getMotoModelo() {
        return mMotoModelo;
    }

    public void setMotoModelo(String motoModelo) {
        this.mMotoModelo = motoModelo;
    }

    public String getMotoPlaca() {
        return mMotoPlaca;
    }

    public void setMotoPlaca(String motoPlaca) {
        this.mMotoPlaca = motoPlaca;
    }

    public String getTelefone() {
        return mTelefone;
    }

    public void setTelefone(String telefone) {
        this.mTelefone = telefone;
    }

    public String getImagem() {
        return mImagem;
    }

    public void setImagem(String imagem) {
        this.mImagem = imagem;
    }

    public String getThumbnail() {
        return mThumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.mThumbnail = thumbnail;
    }
}
