/*
 * Holds one vocabulary entry read from the word tables: the word in each of two languages, its
 * transcription, its word class, a level and a selection flag. Both constructors store the same
 * values; the second also sets selected, which the first leaves at 0.
 */
package info.telsavo.LearnWords.classes;

public class Word {

	public String id;
	
	public String label;
	
	public String lang1Word;
	
	public String lang1Class;
	
	public String transcription;
	
	public String lang2Word;
	
	public int level;
	
	public int hash;
	
	public int selected;
	
	public Word(String id,
				String label,
				String lang1Word,
				String transcription,
				String lang1Class,
				String lang2Word,
				int level) 
	{
		this.id = id;
		this.label = label;
		this.lang1Word = lang1Word;
		// A null class becomes an empty string, and any other value is wrapped for display, so
		// "noun" is stored as "(noun)".
		this.lang1Class = lang1Class == null ? "" : "(" + lang1Class + ")";
		this.transcription = transcription;
		this.lang2Word = lang2Word;
		this.level = level;
		
		// This uses the constructor parameter rather than the wrapped field, so a null class adds
		// the text "null" to the hashed string.
		this.hash = (lang1Word + lang1Class).hashCode();
	}
	
	public Word(String id,
				String label,
				String lang1Word,
				String transcription,
				String lang1Class,
				String lang2Word,
				int level,
				int selected) 
	{
		this.id = id;
		this.label = label;
		this.lang1Word = lang1Word;
		this.lang1Class = lang1Class == null ? "" : "(" + lang1Class + ")";
		this.transcription = transcription;
		this.lang2Word = lang2Word;
		this.level = level;
		this.selected = selected;
		
		this.hash = (lang1Word + lang1Class).hashCode();
	}
	

}
