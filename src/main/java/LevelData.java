/**
 * One question with its four answers, the right one and the wrong one that 50:50 keeps.
 */
public final class LevelData
{
	public String question;
	public String[] answers;
	public int correctIndex, alternateIndex;

	/**
	 * The answers keep their order a to d at indexes 0 to 3; both index arguments point into them.
	 */
	public LevelData(String question, String a, String b, String c, String d, int correct, int alternate, int level)
	{
		this.question = question;
		answers = new String[] { a, b, c, d };
		correctIndex = correct;
		alternateIndex = alternate;
	}
}
