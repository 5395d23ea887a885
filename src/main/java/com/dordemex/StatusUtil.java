/*
 * Holds the latest temperature and humidity and formats them for display, treating a value of zero
 * as "no reading" and showing "--.--" in its place.
 */
package com.dordemex;

public class StatusUtil {
    private static final String FAHRENHEIT = " ºF";
    private static final String CELSIUS = " ºC";
    public float temperatura;
    public float humedad;

    public float getTemperatura() {
        return temperatura;
    }

    public void setTemperatura(float temperatura) {
        this.temperatura = temperatura;
    }

    public float getHumedad() {
        return humedad;
    }

    public void setHumedad(float humedad) {
        this.humedad = humedad;
    }

    public float getTempFahrenheit(){
        // Example: 25 becomes 9*25/5+32 = 77.0.
        return  (9 * this.temperatura / 5) + 32;
    }

    public String getStringGradosCelsius(){
        // A true reading of exactly 0 also shows the placeholder. The Fahrenheit text checks the
        // Celsius value, so 0 ºC shows "--.-- ºF" rather than 32.
        if(this.temperatura !=0)
            return String.valueOf(this.getTemperatura())+CELSIUS;
        else
            return "--.--"+CELSIUS;
    }

    public String getStringGradosFahrenheit(){
        if(this.temperatura !=0)
            return String.valueOf(this.getTempFahrenheit())+FAHRENHEIT;
        else
            return "--.--"+FAHRENHEIT;
    }

    public String getStringHumedad(){
        if(this.humedad !=0)
            return String.valueOf(this.humedad)+" %";
        else
            return "--.--"+" %";
    }
}
