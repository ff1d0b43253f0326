/*
 * Holds one chat message as read back by ChatBBDD.getMensajes: its chat id, sender id, text,
 * photo, timestamp, and the sender's name and picture, all as strings with plain getters and
 * setters.
 */
package com.FENBETRA;

public class Mensaje {


    private String idMitmi;
    private String idAutor;
    private String texto;
    /**
     * Holds the URIFOTO column, which is "" when the message has no photo.
     */
    private String foto;
    /**
     * Holds the stored TIMESTAMP text as read, not parsed.
     */
    private String fecha;
    private String name_sender;
    private String picture_sender;



    /**
     * Arguments follow the order in which getMensajes reads the columns; the sender id comes
     * second here, unlike in insertarMensaje.
     */
    public Mensaje(String idMitmi, String idAutor, String texto,
			String foto, String fecha, String name_sender, String picture_sender) {
		super();
		this.idMitmi = idMitmi;
		this.idAutor = idAutor;
		this.texto = texto;
		this.foto = foto;
		this.fecha = fecha;
		this.name_sender = name_sender;
		this.picture_sender = picture_sender;
	}

	public String getIdMitmi() {
		return idMitmi;
	}
	public void setIdMitmi(String idMitmi) {
		this.idMitmi = idMitmi;
	}
	public String getIdAutor() {
		return idAutor;
	}
	public void setIdAutor(String idAutor) {
		this.idAutor = idAutor;
	}
	public String getTexto() {
		return texto;
	}
	public void setTexto(String texto) {
		this.texto = texto;
	}
	public String getFoto() {
		return foto;
	}
	public void setFoto(String foto) {
		this.foto = foto;
	}
	public String getFecha() {
		return fecha;
	}
	public void setFecha(String fecha) {
		this.fecha = fecha;
	}
	public String getName_sender() {
		return name_sender;
	}
	public void setName_sender(String name_sender) {
		this.name_sender = name_sender;
	}
	public String getPicture_sender() {
		return picture_sender;
	}
	public void setPicture_sender(String picture_sender) {
		this.picture_sender = picture_sender;
	}
	
	
}
