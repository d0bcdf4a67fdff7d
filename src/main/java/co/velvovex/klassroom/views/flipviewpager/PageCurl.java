package co.velvovex.klassroom.views.flipviewpager;

/**
 * This interface gives access to the curl factor of the page curl view.
 * 
 */
public interface PageCurl {
	
	/**
	 * Set the grade of page curling. 
	 * @param curlFactor A float value indicating the grade of curling.
	 */
    public void setCurlFactor(float curlFactor);
}
