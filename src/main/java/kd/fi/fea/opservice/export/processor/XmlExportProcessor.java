/*
 * Writes export records as one XML file. A root element gets one child per write, named after that
 * write's structure, and the prebuilt record elements for that structure are added under it. The
 * document is then pretty-printed in UTF-8 to the given path.
 */
package kd.fi.fea.opservice.export.processor;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.fi.fea.opservice.export.writer.IExportWrite;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * XML 文件：根节点下每个数据结构一个节点，其下为记录节点
 */
public class XmlExportProcessor extends AbstractExportProcessor {

    public XmlExportProcessor(String filePath) {
        super(filePath);
    }

    @Override
    public String getFileExtName() {
        return ".xml";
    }

    @Override
    protected void writeStructures(String fileFullPath, List<IExportWrite> writes, List<List<Element>> records) {
        Document document = DocumentHelper.createDocument();
        Element root = document.addElement("root");
        // The two lists are parallel: records.get(i) holds the elements for writes.get(i), so
        // records must have at least as many entries as writes.
        for (int i = 0; i < writes.size(); i++) {
            Element structure = root.addElement(writes.get(i).getContext().getStructure().getName());
            for (Element record : records.get(i)) {
                structure.add(record);
            }
        }
        OutputFormat format = OutputFormat.createPrettyPrint();
        format.setEncoding("UTF-8");
        try (OutputStream out = new FileOutputStream(fileFullPath)) {
            XMLWriter writer = new XMLWriter(out, format);
            writer.write(document);
            writer.flush();
        } catch (IOException e) {
            // An I/O failure surfaces as a business exception that carries only the message text;
            // try-with-resources still closes the stream.
            throw new KDBizException(e.getMessage());
        }
    }
}
