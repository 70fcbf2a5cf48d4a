/**
 * OGNL方法提供者
 *
 */
public class Ognl extends com.evvino.aeolus.tag.Ognl {

}
