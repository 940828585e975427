/*
 * Model of one ride as exchanged with the server: status code, passenger and pilot names, origin
 * address parts, descriptions and registration time. It also holds a pilot Funcionario and a
 * Conta, which carry no annotations and are filled by CorridaJsonSerializer. parse and toJson
 * build a Gson that hands the whole Corrida to CorridaJsonSerializer. That serializer uses its own
 * Gson without this adapter and limited to @Expose fields, so it maps the flat fields by
 * reflection instead of calling back into itself. getSituacaoVerboseName turns the status code
 * into a localized string resource.
 */
package com.veltaren.motolive.domain.taxi.models;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.veltaren.motolive.R;
import com.veltaren.motolive.domain.conta.models.Conta;
import com.veltaren.motolive.domain.rh.models.Funcionario;

import java.util.Date;

public class Corrida {

    /**
     * Status codes as stored in situacao. getSituacaoVerboseName compares against them exactly and
     * case-sensitively.
     */
    public static final String SITUACAO_EM_ANDAMENTO = "A";
    public static final String SITUACAO_SELECIONANDO_PILOTO = "SP";
    public static final String SITUACAO_SEM_TAXISTA = "STD";
    public static final String SITUACAO_FINALIZADA = "F";
    public static final String SITUACAO_CANCELADA_MOTOTAXISTA = "CPM";
    public static final String SITUACAO_CANCELADA_USUARIO = "CPU";

    /**
     * Key names that match the JSON names of the description and origin fields below.
     */
    public static final String POST_FIELD_DESCRICAO = "descricao";
    public static final String POST_FIELD_DESCRICAO_DESTINO = "descricao_destino";
    public static final String POST_FIELD_CONTA_ID = "conta_id";
    public static final String POST_FIELD_ORIGEM_GEOLOCATION = "origem_geolocation";
    public static final String POST_FIELD_ORIGEM_ADDRESS = "origem_address";
    public static final String POST_FIELD_ORIGEM_CIDADE = "origem_cidade";
    public static final String POST_FIELD_ORIGEM_RUA = "origem_rua";
    public static final String POST_FIELD_ORIGEM_BAIRRO = "origem_bairro";
    public static final String POST_FIELD_ORIGEM_ESTADO = "origem_estado";
    public static final String POST_FIELD_ORIGEM_PAIS = "origem_pais";

    @Expose
    @SerializedName("id")
    private Long mId;
    /**
     * Defaults to "", which getSituacaoVerboseName turns into an empty label.
     */
    @Expose
    @SerializedName("situacao")
    private String situacao = "";
    @Expose
    @SerializedName("u_nome")
    private String u_nome = "";
    @Expose
    @SerializedName("piloto_nome")
    private String piloto_nome = "";
    @Expose
    @SerializedName("origem_geolocation")
    private String origem_geolocation = "";
    @Expose
    @SerializedName("origem_address")
    private String origem_address = "";
    @Expose
    @SerializedName("origem_cidade")
    private String origem_cidade = "";
    @Expose
    @SerializedName("origem_rua")
    private String origem_rua = "";
    @Expose
    @SerializedName("origem_bairro")
    private String origem_bairro = "";
    @Expose
    @SerializedName("origem_estado")
    private String origem_estado = "";
    @Expose
    @SerializedName("origem_pais")
    private String origem_pais = "";
    @Expose
    @SerializedName("descricao")
    private String descricao = "";
    @Expose
    @SerializedName("descricao_destino")
    private String descricao_destino = "";


    /**
     * Read and written with the pattern yyyy-MM-dd'T'HH:mm:ss, which carries no time zone.
     */
    @Expose
    @SerializedName("data_de_cadastro")
    private Date mDataDeCadastro;

    private Funcionario mPiloto = null;

    private Conta mConta = null;

    /**
     * Returns null for null or empty input. Any other text goes through
     * CorridaJsonSerializer.deserialize, so the pilot and account are attached, and malformed JSON
     * makes Gson throw.
     */
    public static Corrida parse(String json) {
        Corrida corrida = null;
        if( json != null && !json.isEmpty() ) {
            corrida = Corrida.getGsonInstance().fromJson(json, Corrida.class);
        }
        return corrida;
    }

    /**
     * The output has "piloto" and "conta" objects only when those fields are set.
     */
    public String toJson() {
        return Corrida.getGsonInstance().toJson(this, Corrida.class);
    }

    /**
     * A fresh Gson is built on every call; nothing is cached. Its date pattern matches the one
     * CorridaJsonSerializer uses internally.
     */
    private static Gson getGsonInstance() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        gsonBuilder.registerTypeAdapter(Corrida.class, new CorridaJsonSerializer());
        return gsonBuilder.create();
    }

    /**
     * Returns "" for an empty code without touching context, one of six labels for the known
     * codes, and the "unknown" label for anything else. For example, "STD" gives
     * corrida_situacao_sem_taxista.
     */
    public String getSituacaoVerboseName(Context context){
        String situ = "";
        if( situacao.isEmpty() ) return situ;

        if( situacao.equals( Corrida.SITUACAO_EM_ANDAMENTO ) ){
            situ = context.getString(R.string.corrida_situacao_andamento);
        }
        else if( situacao.equals( Corrida.SITUACAO_SELECIONANDO_PILOTO ) ){
            situ = context.getString(R.string.corrida_situacao_sel_piloto);
        }
        else if( situacao.equals( Corrida.SITUACAO_SEM_TAXISTA ) ){
            situ = context.getString(R.string.corrida_situacao_sem_taxista);
        }
        else if( situacao.equals( Corrida.SITUACAO_FINALIZADA ) ){
            situ = context.getString(R.string.corrida_situacao_finalizada);
        }
        else if( situacao.equals( Corrida.SITUACAO_CANCELADA_MOTOTAXISTA ) ){
            situ = context.getString(R.string.corrida_situacao_cancelada_mt);
        }
        else if( situacao.equals( Corrida.SITUACAO_CANCELADA_USUARIO ) ){
            situ = context.getString(R.string.corrida_situacao_cancelada_us);
        }
        else {
            situ = context.getString(R.string.corrida_situacao_desconhecida);
        }
        return situ;
    }

    public String getSituacao() {
        return situacao;
    }

    public void setSituacao(String situacao) {
        this.situacao = situacao;
    }

    /**
     * Reports -1 when no id has been set, so callers cannot tell an unset id from a literal -1.
     */
    public Long getId() {
        return (mId == null) ? -1L : mId;
    }

    public void setId(Long id) {
        this.mId = id;
    }

    public String getU_nome() {
        return u_nome;
    }

    public void setU_nome(String u_nome) {
        this.u_nome = u_nome;
    }

    public String getPiloto_nome() {
        return piloto_nome;
    }

    public void setPiloto_nome(String piloto_nome) {
        this.piloto_nome = piloto_nome;
    }

    public String getOrigem_geolocation() {
        return origem_geolocation;
    }

    public void setOrigem_geolocation(String origem_geolocation) {
        this.origem_geolocation = origem_geolocation;
    }

    public String getOrigem_address() {
        return origem_address;
    }

    public void setOrigem_address(String origem_address) {
        this.origem_address = origem_address;
    }

    public String getOrigem_cidade() {
        return origem_cidade;
    }

    public void setOrigem_cidade(String origem_cidade) {
        this.origem_cidade = origem_cidade;
    }

    public String getOrigem_rua() {
        return origem_rua;
    }

    public void setOrigem_rua(String origem_rua) {
        this.origem_rua = origem_rua;
    }

    public String getOrigem_bairro() {
        return origem_bairro;
    }

    public void setOrigem_bairro(String origem_bairro) {
        this.origem_bairro = origem_bairro;
    }

    public String getOrigem_estado() {
        return origem_estado;
    }

    public void setOrigem_estado(String origem_estado) {
        this.origem_estado = origem_estado;
    }

    public String getOrigem_pais() {
        return origem_pais;
    }

    public void setOrigem_pais(String origem_pais) {
        this.origem_pais = origem_pais;
    }

    public Funcionario getPiloto() {
        return mPiloto;
    }

    public void setPiloto(Funcionario mPiloto) {
        this.mPiloto = mPiloto;
    }

    public Conta getConta() {
        return mConta;
    }

    public void setConta(Conta mConta) {
        this.mConta = mConta;
    }

    public Date getDataDeCadastro() {
        return mDataDeCadastro;
    }

    public void setDataDeCadastro(Date dataDeCadastro) {
        this.mDataDeCadastro = dataDeCadastro;
    }

    public String getDescricao(){
        return descricao;
    }

    public void setDescricao(String descricao){
        this.descricao = descricao;
    }

    public String getDescricaoDestino(){
        return descricao_destino;
    }

    public void setDescricaoDestino(String destino){
        this.descricao_destino = destino;
    }

}
