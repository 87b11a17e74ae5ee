package com.lh.ram3viewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;

public class FlightData {
	private int elevationF = 0;
	private int tempF = 59;
	private int sampleRate = 5;
	private double tempFactor;
	private ArrayList<Double> altPoints; //original un-modified values
	private ArrayList<Double> altPointsFactor;//values multiplied by temp and elevation factors
	private boolean isLengthF;
	private boolean isTempF;
	private double offsetAltInitF = 0.0;
	private double zeroAltOffset = 0.0;
	

    public FlightData()
    {
        altPoints = new ArrayList<Double>();
        altPointsFactor = new ArrayList<Double>();
        // MainActivity.ctx must already be set, or settings access fails.
        calcTempFactor();
    }

    private void calcTempFactor()
    {
    	SharedPreferences settings = MainActivity.ctx.getSharedPreferences("settings", Context.MODE_PRIVATE);
    	isTempF = settings.getBoolean("temp", true);
    	isLengthF = settings.getBoolean("length", true);
    	
        // elevationF*100 is feet, so 5000 ft (stored 50) gives 59 - 17.82, rounded to 41 F.
        int tempAtElev = (int)Math.round((59.0 - (0.003564 * (elevationF * 100))));//takes into account per 1000 ft of alt.
        
        //Temperature factor relative to the standard temperature at the elevation.
        tempFactor = 1 + ((double)(tempF - tempAtElev) / (tempF + 459));     
     
        if(!isLengthF)
        	tempFactor = tempFactor / 3.28084;//convert if input in meters (3.28084 ft = 1 m)
        
        Log.d("RAM3", "tempFactor = " + tempFactor);
    }
 
    public void addAltPoint(double alt)
    {
    	if(altPoints.isEmpty())
        {
        	offsetAltInitF = alt;
        }

        // The first point sets the offset, so every stored altitude is relative and the first is
        // always 0.
        altPoints.add(alt - offsetAltInitF);
    }
    
    public void setElevation(int elev) {
        // Unit flag comes from the last calcTempFactor call, not a fresh settings read.
        if(!isLengthF)
        	elev = (int)(elev * 3.28084);//assumed to be meters, so convert to ft.

        //stored as 100's of ft
        elevationF = (elev / 100); 
        Log.d("RAM3", "elevation is set to: " + elevationF);
    }
    
    private int toCelsius(int fahr) {
    	return Math.round((fahr - 32) * 5.0f / 9.0f);//rounded, as toFahrenheit does
    }
    
    private int toFahrenheit(int celc) {
    	return Math.round(celc * 9.0f / 5.0f) + 32;
    }
    
    public void setTemp(int t){
    	if(!isTempF)//assume Celcius
    		t = toFahrenheit(t);
    	
        tempF = t;
    }
    
    public void setSampleRate(int sr)
    {
        // Integer division: the rate 2 gives 5 and 4 gives 2. Rates above 10 give 0, and 0 throws
        // ArithmeticException.
        sampleRate = (10 / sr);
    }

    public void commit()
    {
    	//(re)compute temp and alt factors and add in offsets
        altPointsFactor.clear();//clear old data
        calcTempFactor();//do this each time due to user setting change detection.

        for (double pt : altPoints) {
            double scaledAlt = (pt * tempFactor) - zeroAltOffset;//temp, elevation and zero altitude offset included.
            
            //limit altitude to +/-32767.
            if (scaledAlt > 32767.0)
            	scaledAlt = 32767.0;

            if (scaledAlt < -32767)
            	scaledAlt = -32767.0;

            altPointsFactor.add(scaledAlt);
        }

    }

    /**
     * Empty until commit() runs; stale after later addAltPoint calls.
     */
    public ArrayList<Double> getAltPoints()
    {
        return altPointsFactor;
    }

    public int getSampleRate()
    {
        return sampleRate;
    }
    
    public int getTemp() {
    	if(isTempF)
    		return tempF;
    	else 
    		return toCelsius(tempF);//output in C
    }
  
    public int getElev() {
    	int retVal = elevationF * 100;//elevationF is stored in units of 100 ft which is more convenient for display and computation.
    	
    	if(!isLengthF)
    		retVal = (int)Math.round((float)retVal/3.28084);//convert to meters (3.28084 ft = 1 m)
    	
    	return retVal;//in ft or m
    }
    
    /**
     * Offsets accumulate across calls instead of replacing the previous one.
     */
    public void setZeroAlt(double zalt) {
    	zeroAltOffset = zeroAltOffset + zalt;
    }

}
