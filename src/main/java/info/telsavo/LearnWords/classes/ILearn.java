package info.telsavo.LearnWords.classes;

/**
 * Callback contract; implementers react once learning words or a test has finished.
 */
public interface ILearn {

	/**
	 * Actions after learning word(s) or finishing the Test
	 */
	void actionFinishLearn();

}
