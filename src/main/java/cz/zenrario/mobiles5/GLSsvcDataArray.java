/*
 * Ordered list of service entries, whose order sets their generated ids.
 */
package cz.zenrario.mobiles5;

import java.util.Vector;

class GLSsvcDataArray extends Vector<GLSsvcData>
{ 
}
