/*
 * Named scene of 512 byte values; setValues copies into that fixed array, so arrays obtained from
 * getValues stay current, and toString shows the name.
 */
package sk.welrilio.baca.srs.dimmercontroler.common;

public class SceneValues {
	public SceneValues(){
		name = "SceneName";
		values = new byte[512];
	}
	
	String name;
	byte[] values;
	
	public String toString(){
		return name;
	}
	
	public void setName(String new_name){
		name = new_name;
	}
	
	public byte[] getValues(){
		return values;
	}
	
	public void setValues(byte[] new_val){
		for (int i=0; i<new_val.length; i++){
			values[i] = new_val[i];
		}
	}

}
