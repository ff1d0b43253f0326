/*
 * Keeps a local SQLite cache of plans and of the messages posted on them, in two tables that share
 * the ID_MITMI column as the plan key. Building the helper opens the database and deletes plans
 * whose timestamp is more than 90 days old. onCreate builds the schema, and both onUpgrade and
 * borrarTablas drop and rebuild it. Inserts are skipped when a matching row already exists, and
 * updatePlan writes only the arguments that carry a value. The readers map rows into Feed/Person
 * and Comments objects, while the attendance and comment counters are changed by reading the
 * stored value, adjusting it and writing it back.
 */
package com.FENBETRA;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.bridenia.mitmi.auxClases.Comments;
import com.bridenia.mitmi.auxClases.Feed;
import com.bridenia.mitmi.auxClases.Person;

import java.util.ArrayList;
import java.util.List;

/**
 * SQLiteOpenHelper creates or upgrades the file the first time getReadableDatabase or
 * getWritableDatabase is called.
 */
public class PlanesBBDD extends SQLiteOpenHelper {
	
	/**
	 * Table and column names are held in fields so that every query, insert and update builds its
	 * SQL from the same strings.
	 */
	private String nombreTablaPlanes = "TABLA_PLANES";
	private String nombreTablaMensajes = "TABLA_MENSAJES";

	/**
	 * ID and ID_MITMI appear in both tables. ID is the local autoincrement key, and ID_MITMI is
	 * the plan key that every lookup, update and delete filters on.
	 */
	private String id = "ID";
	private String id_mitmi = "ID_MITMI";
	private String fechaIni = "FECHA_INICIO";
	private String fechaFin = "FECHA_FIN";
	private String dateInterval = "DATE_INTERVAL";
	private String lugarNombre = "LUGAR_NOMBRES";
	private String lugarLongitud = "LUGAR_LONGITUD";
	private String lugarLatitud = "LUGAR_LATITUD";
	private String lugarDireccion = "LUGAR_DIRECCION";
	private String fotoPlan = "FOTO_PLAN";
	private String lugarPlan = "LUGAR_PLAN";
	private String textoPlan = "TEXTO_PLAN";
	private String id_creador_plan = "ID_CREADOR_PLAN";
	private String name_creador_plan = "NOMBRE_CREADOR_PLAN";
	private String picture_creador_plan = "FOTO_CREADOR_PLAN";
	private String asistencia = "ASISTENCIA";
	private String numeroAsistentes = "NUMERO_ASISTENTES";
	private String numMensajes = "NUMERO_MENSAJES";
	private String timestamp_plan = "TIMESTAMP_PLAN";
	/**
	 * SECCION is added by ALTER TABLE in onCreate rather than in the CREATE statement. Only
	 * ponerSeccion writes it and only getAllPlanes reads it.
	 */
	private String seccion = "SECCION";
	
	private String texto_mensaje = "TEXTO_MENSAJE";
	private String foto_mensaje = "FOTO_MENSAJE";
	private String timestamp_mensaje = "TIMESTAMP_MENSAJE";
	private String id_sender_mensaje = "ID_SENDER";
	private String name_sender_mensaje = "NAME_SENDER";
	private String picture_sender_mensaje = "PICTURE_SENDER";
	
	/**
	 * Changing this number makes SQLiteOpenHelper call onUpgrade, which throws away every cached
	 * row.
	 */
	private static final int DATABASE_VERSION = 2;
	private static final String DATABASE_NAME = "mitmiPlanes.db";
	
	public PlanesBBDD(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		// borrarTemporal calls getWritableDatabase, so constructing the helper opens (creating if
		// needed) the database at once and runs the 90-day purge on each construction.
		borrarTemporal();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		
		// Dates, coordinates and the plan timestamp are stored as TEXT. The readers parse them
		// with Double.valueOf, so these columns must hold numeric strings whenever a plan is read
		// back.
		String consulta1 = "CREATE TABLE " + nombreTablaPlanes + " (" + id
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ id_mitmi + " TEXT NOT NULL,"
				+ fechaIni + " TEXT,"
				+ fechaFin + " TEXT,"
				+ dateInterval + " TEXT,"
				+ lugarNombre + " TEXT,"
				+ lugarDireccion + " TEXT,"
				+ lugarPlan + " TEXT,"
				+ lugarLongitud + " TEXT,"
				+ fotoPlan + " TEXT,"
				+ lugarLatitud + " TEXT,"
				+ textoPlan + " TEXT,"
				+ id_creador_plan + " TEXT,"
				+ name_creador_plan + " TEXT,"
				+ picture_creador_plan + " TEXT,"
				+ asistencia + " INTEGER NOT NULL,"
				+ numeroAsistentes + " INTEGER,"
				+ numMensajes + " INTEGER NOT NULL,"
				+ timestamp_plan + " TEXT NOT NULL);";
		
		db.execSQL(consulta1);
		// Because onUpgrade and borrarTablas both go through onCreate, this column exists in every
		// schema they build.
		db.execSQL("ALTER TABLE " + nombreTablaPlanes + " ADD COLUMN " + seccion + " INTEGER");
		
		// Messages point to their plan through ID_MITMI rather than through the plan's local ID.
		String consulta2 = "CREATE TABLE " + nombreTablaMensajes + " (" + id
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ id_mitmi + " TEXT NOT NULL,"
				+ texto_mensaje + " TEXT,"
				+ foto_mensaje + " TEXT,"
				+ timestamp_mensaje + " TEXT NOT NULL,"
				+ id_sender_mensaje + " TEXT NOT NULL,"
				+ name_sender_mensaje + " TEXT NOT NULL,"
				+ picture_sender_mensaje + " TEXT,"
				+ "FOREIGN KEY(" + id_mitmi + ") REFERENCES " + nombreTablaPlanes + "(" + id_mitmi + "));";
		
		db.execSQL(consulta2);
	}

	/**
	 * There is no migration: any version change drops both tables and recreates them empty.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + nombreTablaPlanes);
		db.execSQL("DROP TABLE IF EXISTS " + nombreTablaMensajes);
		onCreate(db);
	}

	/**
	 * Performs the same drop-and-rebuild as onUpgrade, but on demand, to clear the whole cache.
	 */
	public void borrarTablas(){
		SQLiteDatabase db = getWritableDatabase();
		
		db.execSQL("DROP TABLE IF EXISTS " + nombreTablaPlanes);
		db.execSQL("DROP TABLE IF EXISTS " + nombreTablaMensajes);
		onCreate(db);
	}
	
	/**
	 * A plan is inserted only when no row has both this plan id and this creator id, so syncing
	 * the same plan again does nothing and leaves the stored row unchanged. Use updatePlan to
	 * refresh it. SECCION is left unset here.
	 */
	public void insertarPlan(String id_mitmi, String fechaInicio, String fecha_fin, String dateInterval, String lugarNombre,
			String lugarLatitud, String lugarLongitud, String direccion,
			String fotoPlan, String textoPlan, String id_creador,
			String name_creador, String picture_creador, boolean asistencia, int numAsistentes,
			int numMensajes, String timeStamp){
		
		SQLiteDatabase dbAux = getReadableDatabase();
		// The two values bind to the placeholders in order: plan id first, then creator id.
		String[] datosABuscar = {id_mitmi, id_creador};
		Cursor c = dbAux.query(nombreTablaPlanes, null, this.id_mitmi + "=?" + "AND " + id_creador_plan + "=?", datosABuscar, null, null, null);
		c.moveToFirst();
		// Only the count is needed, so the cursor is closed before the writable handle is taken.
		int encontrados = c.getCount();
		c.close();
		
		if(encontrados == 0){
			
			SQLiteDatabase db = getWritableDatabase();
			ContentValues cv = new ContentValues();
			
			cv.put(this.id_mitmi, id_mitmi);
			cv.put(fechaIni, fechaInicio);
			cv.put(fechaFin, fecha_fin);
			// The place name is stored twice, in LUGAR_PLAN and in LUGAR_NOMBRES (see the put
			// below). The readers use LUGAR_NOMBRES.
			cv.put(lugarPlan, lugarNombre);
			cv.put(this.fotoPlan, fotoPlan);
			cv.put(this.textoPlan, textoPlan);
			cv.put(id_creador_plan, id_creador);
			cv.put(name_creador_plan, name_creador);
			cv.put(picture_creador_plan, picture_creador);
			// ASISTENCIA is an INTEGER NOT NULL column, so the boolean is stored as 0 or 1. The
			// readers treat any nonzero value as attending.
			int asistenciaAux = 0;
			if(asistencia == true){
				asistenciaAux = 1;
			}
			cv.put(this.asistencia, asistenciaAux);
			cv.put(numeroAsistentes, numAsistentes);
			cv.put(this.lugarLatitud, lugarLatitud);
			cv.put(this.lugarLongitud, lugarLongitud);
			cv.put(this.lugarDireccion, direccion);
			cv.put(this.dateInterval, dateInterval);
			cv.put(this.lugarNombre, lugarNombre);
			cv.put(this.numMensajes, numMensajes);
			cv.put(timestamp_plan, timeStamp);
			// insertOrThrow raises an SQLException instead of returning -1. For example, a null
			// id_mitmi or timeStamp breaks their NOT NULL constraints.
			long result = db.insertOrThrow(nombreTablaPlanes, null, cv);
			Log.d("PlanesDebug", "Resultado insertar: " + result);
		}
	}
	
	/**
	 * A message counts as a duplicate when the plan, photo and text all match. The timestamp and
	 * sender are not compared, so a second message with the same text and photo on the same plan
	 * is dropped.
	 */
	public void insertarMensaje(String id_mitmi, String mensajeTexto,
			String mensajeFoto, String timeStamp, String id_sender,
			String name_sender, String picture_sender){
		
		SQLiteDatabase dbAux = getReadableDatabase();
		String[] datosABuscar = {id_mitmi, mensajeFoto, mensajeTexto};
		Cursor c = dbAux.query(nombreTablaMensajes, null, this.id_mitmi + "=?" + " AND " + foto_mensaje + "=?" + " AND " + texto_mensaje + "=?", datosABuscar, null, null, null);
		c.moveToFirst();
		int encontrados = c.getCount();
		c.close();
		
		if(encontrados == 0){
			SQLiteDatabase db = getWritableDatabase();
			ContentValues cv = new ContentValues();
			
			cv.put(this.id_mitmi, id_mitmi);
			cv.put(texto_mensaje, mensajeTexto);
			cv.put(foto_mensaje, mensajeFoto);
			cv.put(timestamp_mensaje, timeStamp);
			cv.put(id_sender_mensaje, id_sender);
			cv.put(name_sender_mensaje, name_sender);
			cv.put(picture_sender_mensaje, picture_sender);
			db.insertOrThrow(nombreTablaMensajes, null, cv);
		}
	}
	
	/**
	 * Does nothing if no plan has this id. Otherwise it builds a ContentValues holding only the
	 * arguments that carry a value: "0.0" or "" means no value for dates and coordinates, "" means
	 * no value for texts, -1 means no value for numMensajes, and null means no value for the
	 * timestamp. For example, lugarLatitud "0.0" with lugarLongitud "2.1" changes only the
	 * longitude.
	 */
	public void updatePlan(String id_mitmi, String fechaInicio,
			String fecha_fin, String lugarNombre, String lugarLatitud,
			String lugarLongitud, String lugarDireccion,
			String textoPlan, int numMensajes, String dateInterval, String timeStamp){
	
		SQLiteDatabase dbAux = getReadableDatabase();
		String[] datosABuscar = {id_mitmi};
		Cursor c = dbAux.query(nombreTablaPlanes, null, this.id_mitmi + "=?", datosABuscar, null, null, null);
		c.moveToFirst();
		
		if(c.getCount() != 0){
			SQLiteDatabase db = getWritableDatabase();
			ContentValues cv = new ContentValues();
			
			if(fechaInicio != null && !fechaInicio.equals("0.0") && !fechaInicio.equals("")){
				cv.put(fechaIni, fechaInicio);
			}
			
			if(fecha_fin != null && !fecha_fin.equals("0.0")
					&& !fecha_fin.equals("")){
				cv.put(fechaFin, fecha_fin);
			}
			
			if(lugarNombre != null && !lugarNombre.equals("")){
				cv.put(this.lugarNombre, lugarNombre);
			}
			
			if(lugarLatitud != null && !lugarLatitud.equals("0.0") && !lugarLatitud.equals("")){
				cv.put(this.lugarLatitud, lugarLatitud);
			}
			
			if(lugarLongitud != null && !lugarLongitud.equals("0.0") && !lugarLongitud.equals("")){
				cv.put(this.lugarLongitud, lugarLongitud);
			}
			
			if(textoPlan != null && !textoPlan.equals("")){
				cv.put(this.textoPlan, textoPlan);
			}
			
			if(lugarDireccion != null && !lugarDireccion.equals("")){
				cv.put(this.lugarDireccion, lugarDireccion);
			}
			
			if(numMensajes != -1){
				cv.put(this.numMensajes, numMensajes);
			}
			
			// DATE_INTERVAL is also written whenever a new start date is written, even if
			// dateInterval is null. Putting null stores NULL, so an interval computed for the old
			// start date is not kept beside the new one.
			if(dateInterval != null || cv.containsKey(fechaIni)){
				cv.put(this.dateInterval, dateInterval);
			}
			
			if(timeStamp != null){
				cv.put(timestamp_plan, timeStamp);
			}
			
			String[] aux = {id_mitmi};
			
			// Every row with this plan id is updated, which can be more than one row when creators
			// differ. The number of rows changed is printed.
			int auxiliares = db.update(this.nombreTablaPlanes, cv, this.id_mitmi + "=?", aux);
			System.out.println(auxiliares);
		}
		
	}

	public int numeroPlanes(){
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.query(nombreTablaPlanes, null, null, null, null, null, null);
		c.moveToFirst();
		return c.getCount();
	}
	
	/**
	 * Sorting by CAST(... AS REAL) gives numeric order instead of text order. For example, "1000"
	 * comes before "900" when sorted DESC, whereas as text "900" would sort above "1000".
	 */
	public List<Feed> getAllPlanes(){
		List<Feed> devolver = new ArrayList<Feed>();
		
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.query(nombreTablaPlanes, null, null, null, null, null, "CAST(" + timestamp_plan + " AS REAL) DESC");
		c.moveToFirst();
		// On an empty table moveToFirst fails and isAfterLast is true, so the loop is skipped and
		// an empty list is returned.
		while(!c.isAfterLast()){
			Feed f = new Feed();
			Person p = new Person();
			
			p.setName(c.getString(c.getColumnIndex(name_creador_plan)));
			p.setPicture(c.getString(c.getColumnIndex(picture_creador_plan)));
			p.setUserID(c.getString(c.getColumnIndex(id_creador_plan)));
			
			f.setActor(p);
			f.setId(c.getString(c.getColumnIndex(id_mitmi)));
			f.setMessage(c.getString(c.getColumnIndex(textoPlan)));
			f.setObjectUrl(c.getString(c.getColumnIndex(fotoPlan)));
			f.setPlaceName(c.getString(c.getColumnIndex(lugarNombre)));
			f.setPlaceLat(Double.valueOf(c.getString(c.getColumnIndex(lugarLatitud))));
			f.setPlaceLon(Double.valueOf(c.getString(c.getColumnIndex(lugarLongitud))));
			f.setPlaceAddress(c.getString(c.getColumnIndex(lugarDireccion)));
			f.setStartDate(Double.valueOf(c.getString(c.getColumnIndex(fechaIni))));
			String finales = c.getString(c.getColumnIndex(fechaFin));
			
			f.setEndDate(Double.valueOf(finales));
			f.setDateInterval(c.getString(c.getColumnIndex(dateInterval)));
			// The like count comes from NUMERO_ASISTENTES and the like flag from ASISTENCIA, the
			// two values that ponerAsistencia and quitarAsistencia keep changing together.
			f.setLikesCount(c.getInt(c.getColumnIndex(numeroAsistentes)));
			int asistencia = c.getInt(c.getColumnIndex(this.asistencia));
			if(asistencia == 0){
				f.setLike(false);
			}else{
				f.setLike(true);
			}
			f.setCommmentsCount(c.getInt(c.getColumnIndex(numMensajes)));
			f.setSectionNumber(c.getInt(c.getColumnIndex(seccion)));
			
			devolver.add(f);
			c.moveToNext();
		}
		c.close();
		
		return devolver;
	}
	
	/**
	 * Uses the same mapping as getAllPlanes, limited to plans whose creator id equals myId and in
	 * the same numeric timestamp order. The section number is not set here.
	 */
	public List<Feed> getAllPlanesMios(String myId){
		List<Feed> devolver = new ArrayList<Feed>();
		
		SQLiteDatabase db = getReadableDatabase();
		
		String[] datosABuscar = {myId};
		
		Cursor c = db.query(nombreTablaPlanes, null, this.id_creador_plan + "=?", datosABuscar, null, null, "CAST(" + timestamp_plan + " AS REAL) DESC");
		c.moveToFirst();
		while(!c.isAfterLast()){
			Feed f = new Feed();
			Person p = new Person();
			
			p.setName(c.getString(c.getColumnIndex(name_creador_plan)));
			p.setPicture(c.getString(c.getColumnIndex(picture_creador_plan)));
			p.setUserID(c.getString(c.getColumnIndex(id_creador_plan)));
			
			f.setActor(p);
			f.setId(c.getString(c.getColumnIndex(id_mitmi)));
			f.setMessage(c.getString(c.getColumnIndex(textoPlan)));
			f.setObjectUrl(c.getString(c.getColumnIndex(fotoPlan)));
			f.setPlaceName(c.getString(c.getColumnIndex(lugarNombre)));
			f.setPlaceLat(Double.valueOf(c.getString(c.getColumnIndex(lugarLatitud))));
			f.setPlaceLon(Double.valueOf(c.getString(c.getColumnIndex(lugarLongitud))));
			f.setPlaceAddress(c.getString(c.getColumnIndex(lugarDireccion)));
			f.setStartDate(Double.valueOf(c.getString(c.getColumnIndex(fechaIni))));
			String finales = c.getString(c.getColumnIndex(fechaFin));
			
			f.setEndDate(Double.valueOf(finales));
			f.setDateInterval(c.getString(c.getColumnIndex(dateInterval)));
			f.setLikesCount(c.getInt(c.getColumnIndex(numeroAsistentes)));
			int asistencia = c.getInt(c.getColumnIndex(this.asistencia));
			if(asistencia == 0){
				f.setLike(false);
			}else{
				f.setLike(true);
			}
			f.setCommmentsCount(c.getInt(c.getColumnIndex(numMensajes)));
			
			devolver.add(f);
			c.moveToNext();
		}
		
		return devolver;
	}

	/**
	 * Reads messages for the first non-null of the two ids. TIMESTAMP_MENSAJE is sorted as text,
	 * not cast like plan timestamps, so newest-first holds only when timestamps have equal digit
	 * counts: "99" sorts above "100".
	 */
	public List<Comments> getAllComments(String id_mitmi1, String id_mitmi2){
		
		List<Comments> devolver = new ArrayList<Comments>();
		String id_mitmi;
		
		if(id_mitmi1 != null){
			id_mitmi = id_mitmi1;
		}else{
			id_mitmi = id_mitmi2;
		}
		
		SQLiteDatabase db = getReadableDatabase();
		String[] datosABuscar = {id_mitmi};
		Cursor c = db.query(nombreTablaMensajes, null, this.id_mitmi + "=?", datosABuscar, null, null, timestamp_mensaje + " DESC");
		c.moveToFirst();
		while(!c.isAfterLast()){
			Comments comment = new Comments();
			
			comment.setCommenter_id(c.getString(c.getColumnIndex(id_sender_mensaje)));
			comment.setCommenter_name(c.getString(c.getColumnIndex(name_sender_mensaje)));
			comment.setCommenter_picture(c.getString(c.getColumnIndex(picture_sender_mensaje)));
			// Long.valueOf requires message timestamps to be integer strings, whereas plan
			// timestamps are parsed as doubles.
			comment.setTimestamp(Long.valueOf(c.getString(c.getColumnIndex(timestamp_mensaje))));
			comment.setPicture(c.getString(c.getColumnIndex(foto_mensaje)));
			comment.setContent(c.getString(c.getColumnIndex(texto_mensaje)));
			// The comment id is the local autoincrement ID as a string, not a server id.
			comment.setId(c.getString(c.getColumnIndex(id)));
			
			devolver.add(comment);
			c.moveToNext();
		}
		c.close();
		
		return devolver;
	}
	
	/**
	 * Reads the current count from the first matching plan, adds one and writes it to every row
	 * with that id. For example, 4 becomes 5. The plan must exist, because reading from an empty
	 * cursor fails.
	 */
	public void aumentarComentarios(String id_mitmi){
		String[] datosABuscar = {id_mitmi};
		
		SQLiteDatabase dbAux = getReadableDatabase();
		String[] cols = {numMensajes};
		Cursor c = dbAux.query(nombreTablaPlanes, cols, this.id_mitmi + "=?", datosABuscar, null, null, null);
		c.moveToFirst();
		
		int numeroMensajes = c.getInt(c.getColumnIndex(numMensajes));
		
		numeroMensajes++;
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(numMensajes, numeroMensajes);
		db.update(nombreTablaPlanes, cv, this.id_mitmi + "=?", datosABuscar);
	}
	
	/**
	 * Clears the flag and then subtracts one attendee. The previous flag is not checked, so each
	 * call subtracts one even if the flag was already 0.
	 */
	public void quitarAsistencia(String id_mitmi){
		SQLiteDatabase db = getWritableDatabase();
		
		String[] datosABuscar = {id_mitmi};
		
		ContentValues cv = new ContentValues();
		cv.put(asistencia, 0);
		db.update(nombreTablaPlanes, cv, this.id_mitmi + "=?", datosABuscar);
		cambiarNumeroAsistentes(id_mitmi, -1);
	}
	
	/**
	 * Sets the flag and adds one attendee. As with quitarAsistencia, each call adds one regardless
	 * of the previous flag.
	 */
	public void ponerAsistencia(String id_mitmi){
		SQLiteDatabase db = getWritableDatabase();
		
		String[] datosABuscar = {id_mitmi};
		
		ContentValues cv = new ContentValues();
		cv.put(asistencia, 1);
		db.update(nombreTablaPlanes, cv, this.id_mitmi + "=?", datosABuscar);
		cambiarNumeroAsistentes(id_mitmi, 1);
	}

	/**
	 * Stores the section that getAllPlanes later copies into setSectionNumber.
	 */
	public void ponerSeccion(String id_mitmi, int seccion){
		SQLiteDatabase db = getWritableDatabase();
		
		String[] datosABuscar = {id_mitmi};
		
		ContentValues cv = new ContentValues();
		cv.put(this.seccion, seccion);
		db.update(nombreTablaPlanes, cv, this.id_mitmi + "=?", datosABuscar);
	}

	/**
	 * Performs a read-modify-write on NUMERO_ASISTENTES, and a negative delta subtracts. For
	 * example, 3 with -1 becomes 2. The value is read from the first matching row, the result is
	 * written to all of them, and a matching plan must exist.
	 */
	public void cambiarNumeroAsistentes(String id_mitmi, int numeroASumar){
		String[] datosABuscar = {id_mitmi};
		
		SQLiteDatabase dbAux = getReadableDatabase();
		String[] cols = {numeroAsistentes};
		Cursor c = dbAux.query(nombreTablaPlanes, cols, this.id_mitmi + "=?", datosABuscar, null, null, null);
		c.moveToFirst();
		
		int numeroAsistentes = c.getInt(c.getColumnIndex(this.numeroAsistentes));
		
		numeroAsistentes = numeroAsistentes + numeroASumar;
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(this.numeroAsistentes, numeroAsistentes);
		db.update(nombreTablaPlanes, cv, this.id_mitmi + "=?", datosABuscar);
	}
	
	/**
	 * Only plan rows are deleted here. Messages sharing this id in TABLA_MENSAJES are not touched
	 * by this call.
	 */
	public void borrarPlan(String id_mitmi){
		SQLiteDatabase db = getWritableDatabase();
		
		String[] datosABuscar = {id_mitmi};
		
		db.delete(nombreTablaPlanes, this.id_mitmi + "=?", datosABuscar);
	}
	
	public void closeBBDD(){
		close();
	}
	
	/**
	 * Picks the first non-null id, as getAllComments does. The loop overwrites the same Feed for
	 * each row, so the last matching row wins. With no match, a new blank Feed is returned, and
	 * the section number is not set.
	 */
	public Feed getFeed(String id_mitmi1, String id_mitmi2){
		
		String id_mitmi;
		
		if(id_mitmi1 != null){
			id_mitmi = id_mitmi1;
		}else{
			id_mitmi = id_mitmi2;
		}
		Feed f = new Feed();
		SQLiteDatabase db = getReadableDatabase();
		String[] datosAbuscar = {id_mitmi};
		Cursor c = db.query(nombreTablaPlanes, null, this.id_mitmi + "=?", datosAbuscar, null, null, null);
		c.moveToFirst();
		while(!c.isAfterLast()){
			Person p = new Person();
			
			p.setName(c.getString(c.getColumnIndex(name_creador_plan)));
			p.setPicture(c.getString(c.getColumnIndex(picture_creador_plan)));
			p.setUserID(c.getString(c.getColumnIndex(id_creador_plan)));
			
			f.setActor(p);
			f.setId(c.getString(c.getColumnIndex(this.id_mitmi)));
			f.setMessage(c.getString(c.getColumnIndex(textoPlan)));
			f.setObjectUrl(c.getString(c.getColumnIndex(fotoPlan)));
			f.setPlaceName(c.getString(c.getColumnIndex(lugarNombre)));
			f.setPlaceLat(Double.valueOf(c.getString(c.getColumnIndex(lugarLatitud))));
			f.setPlaceLon(Double.valueOf(c.getString(c.getColumnIndex(lugarLongitud))));
			f.setPlaceAddress(c.getString(c.getColumnIndex(lugarDireccion)));
			f.setStartDate(Double.valueOf(c.getString(c.getColumnIndex(fechaIni))));
			String finales = c.getString(c.getColumnIndex(fechaFin));
			
			f.setEndDate(Double.valueOf(finales));
			f.setDateInterval(c.getString(c.getColumnIndex(dateInterval)));
			f.setLikesCount(c.getInt(c.getColumnIndex(numeroAsistentes)));
			int asistencia = c.getInt(c.getColumnIndex(this.asistencia));
			if(asistencia == 0){
				f.setLike(false);
			}else{
				f.setLike(true);
			}
			f.setCommmentsCount(c.getInt(c.getColumnIndex(numMensajes)));
			c.moveToNext();
		}
		
		return f;
	}
	
	public void borrarTemporal(){
		double now = System.currentTimeMillis();
		// 90 × 24 × 60 × 60 = 7,776,000 seconds, which fits in int arithmetic before the widening
		// to double.
		double tiempo = (90) * (24) * (60) * (60); //90 dias en segundos
		// The current time is converted from milliseconds to seconds, so plan timestamps are
		// compared as seconds. For example, now = 10,000,000 s gives a cutoff of 2,224,000, and
		// any plan stamped below that is removed.
		double fechaTope = (now / 1000) - tiempo;
		
		SQLiteDatabase db = getWritableDatabase();
		String[] cols = {id_mitmi, timestamp_plan};
		List<String> aBorrar = new ArrayList<String>();
		
		// Ids are collected first and deleted only after the cursor is closed, so no rows are
		// removed while the cursor walks the table.
		Cursor c = db.query(nombreTablaPlanes, cols, null, null, null, null, null);
		c.moveToFirst();
		while(!c.isAfterLast()){
			
			String timeStampString = c.getString(c.getColumnIndex(timestamp_plan));
			double timeStampLong = Double.valueOf(timeStampString);
			
			if(timeStampLong < fechaTope){
				aBorrar.add(c.getString(c.getColumnIndex(id_mitmi)));
			}
			c.moveToNext();
		}
		
		c.close();
		// Each delete removes every plan row with that id, not just the row that was scanned.
		for(String id:aBorrar){
			String[] aBuscar = {id};
			db.delete(nombreTablaPlanes, id_mitmi + "=?", aBuscar);
		}
	}
}
