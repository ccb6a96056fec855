/*
 * Holds the code and info strings of one service entry, written as svcData.
 */
package cz.zenrario.mobiles5;

class GLSsvcData 
{ 
	public String code;
	public String info;

	public GLSsvcData() { }

	public GLSsvcData(String _code, String _info)
	{
		code = _code;
		info = _info;
	}
}
