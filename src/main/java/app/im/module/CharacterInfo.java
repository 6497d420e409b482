/*
 * Holds a numeric id paired with a character string, read and written only through plain getters
 * and setters.
 */
package app.im.module;

public class CharacterInfo {
	private int id;
	private String character;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getCharacter() {
		return character;
	}

	public void setCharacter(String character) {
		this.character = character;
	}

}
