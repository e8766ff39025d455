/*
 * Holds two names and a counter as a serializable, cloneable value; both name setters store only
 * the segment between the last slash and the last dot, or the whole spec when that cut fails.
 */
package net.torrario.avg.atled;

import java.io.Serializable;

class ScriptStatus implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;
	String name;
	String name2;
	int	counter;
   public void setName(String spec) {
	   // keep only the file name, without directory and extension
	   try {
	      // For example, "scripts/intro.avs" gives "intro"; with no dot, or a dot before the last
	      // slash, substring throws and the spec is kept.
	      this.name = spec.substring(spec.lastIndexOf('/') + 1, spec.lastIndexOf('.'));
	   } catch (StringIndexOutOfBoundsException e) {
		   this.name = spec;
	   }
	}
   public String getName() {
		return this.name;
    }
   public void setName2(String spec) {
	   // keep only the file name, without directory and extension
	   try {
		   this.name2 = spec.substring(spec.lastIndexOf('/') + 1, spec.lastIndexOf('.'));
	   } catch (StringIndexOutOfBoundsException e) {
		   this.name2 = spec;
	   }
	}
  public String getName2() {
		return this.name2;
   }
  
   
   public void setCounter(int spec) {
	   this.counter = spec;
	}
  public int getCounter() {
		return this.counter;
   }

	@Override
	public ScriptStatus clone() {
		try {
			// The copy is field-by-field; the strings are immutable, so the copies stay
			// independent.
			return (ScriptStatus) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}
}
