/*
 * Contract for writing issue entities to an output stream, and for reading a stream and writing it
 * back out under a given sorting type.
 */
package jetbrains.youtrack.core.persistent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import jetbrains.exodus.entitystore.Entity;

public interface IdsSerializer {
  void serialize1(Iterator<Entity> issues, OutputStream out) throws IOException;

  void resetOrder(long sortingType, InputStream in, OutputStream out) throws IOException;
}
