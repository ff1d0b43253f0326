package com.bridenia.mitmi;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public abstract class MyTouchListener implements View.OnTouchListener
{
 private float x, y;
 private float margen;
 private enum estados { None, Move };
 private Display display;
 private Point punto;
 private float altoPantalla;
 private float anchoPantalla;
 private float margenSeguridad = 0.04f;
 private estados estadoActual;
 
 public abstract void openMenu();
 public abstract void closeMenu();
 
 //constructor
	public MyTouchListener(Context contexto) {
		super();
		WindowManager wm=(WindowManager)contexto.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		
		//comprobamos la versi—n para obtener el tama–o
		punto= getDisplaySize(display);
		altoPantalla=punto.y;
		anchoPantalla=punto.x;
		margen=altoPantalla*margenSeguridad;
		estadoActual=estados.None;
	}
 
 
	 public boolean onTouch(View v, MotionEvent e)
	 {
	  //obtenemos la acciÿn
	  int action = e.getAction() & MotionEvent.ACTION_MASK;
	  
	  switch(action){
		   case MotionEvent.ACTION_DOWN:
		   case MotionEvent.ACTION_POINTER_DOWN:
		    //si pulsamos obtenemos las coordenadas x e y
		    x = e.getX();
		    y = e.getY();
		    estadoActual=estados.Move;
		    break;
		   case MotionEvent.ACTION_MOVE:
		    if (estadoActual == estados.Move)
		    {
			     //recogemos cualquier punto situado dentro de los márgenes
			     
			     float yaux=e.getY();
			    	  float porDebajo = yaux - margen;
				     float porEncima = yaux + margen;
				     //si estamos por encima o por debajo del rango salimos y anulamos la pulsaci—n
				     if((y<porDebajo) || (y>porEncima))
				     {
				      estadoActual=estados.None;
				     }
				    }
		    break;
		   case MotionEvent.ACTION_POINTER_UP:
		   case MotionEvent.ACTION_UP:
		    if (estadoActual == estados.Move)
		    {
			     //obtenemos la x de la acciÿn
			     float xaux=e.getX();
			     if (x < xaux)
			      openMenu();
			     else
			      closeMenu();
		    }
		    break;
	  }
	  
	  return true;
	 }
	 
	 
	 @SuppressWarnings("deprecation") //necesaria para getWidth y getHeight
	private Point getDisplaySize(final Display display) {
	     final Point point = new Point();
	     try {
	         display.getSize(point);                    
	      
	     } catch (NoSuchMethodError ignore) { 
	         point.x = display.getWidth();
	         point.y = display.getHeight();
	         Log.d("ERROR", "display.getSize->error");
	     }
	     return point;
}
}
