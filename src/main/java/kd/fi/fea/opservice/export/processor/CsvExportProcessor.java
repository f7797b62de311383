/*
 * Writes all structures of a file as consecutive blocks in one UTF-8 CSV file, each block a header
 * row of node names followed by one row per record element. When a structure has records, the
 * header comes from the first record's child names. Otherwise it comes from the structure's
 * element node names, so an empty structure still writes its header.
 */
package kd.fi.fea.opservice.export.processor;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.fi.fea.model.DataStructureEntryExportPlanModel;
import kd.fi.fea.opservice.export.writer.IExportWrite;

import org.dom4j.Element;

/**
 * CSV 文件：每个数据结构一行节点名的表头，其后每条记录一行
 */
public class CsvExportProcessor extends AbstractExportProcessor {

    public CsvExportProcessor(String filePath) {
        super(filePath);
    }

    @Override
    public String getFileExtName() {
        return ".csv";
    }

    @Override
    protected void writeStructures(String fileFullPath, List<IExportWrite> writes, List<List<Element>> records) {
        // Opening the file replaces any existing content. An IO failure is rethrown as
        // KDBizException with only the message.
        try (Writer writer = Files.newBufferedWriter(Paths.get(fileFullPath), StandardCharsets.UTF_8)) {
            for (int i = 0; i < writes.size(); i++) {
                List<String> header = new ArrayList<>();
                if (records.get(i).isEmpty()) {
                    for (DataStructureEntryExportPlanModel entry : writes.get(i).getContext().getTreeEntryEntity()) {
                        header.add(entry.getElement().getNodeName());
                    }
                } else {
                    records.get(i).get(0).elements().forEach(node -> header.add(node.getName()));
                }
                writeLine(writer, header);
                for (Element record : records.get(i)) {
                    List<String> values = new ArrayList<>(header.size());
                    // Values are taken by position, so they line up with the header only when each
                    // record has the same children as the first one.
                    record.elements().forEach(node -> values.add(node.getText()));
                    writeLine(writer, values);
                }
            }
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    private static void writeLine(Writer writer, List<String> values) throws IOException {
        List<String> cells = new ArrayList<>(values.size());
        for (String value : values) {
            // A cell containing a comma, a double quote or a line feed is quoted with inner quotes
            // doubled, e.g. a"b becomes "a""b"; every line ends with CRLF.
            boolean quote = value.contains(",") || value.contains("\"") || value.contains("\n");
            cells.add(quote ? "\"" + value.replace("\"", "\"\"") + "\"" : value);
        }
        writer.write(String.join(",", cells));
        writer.write("\r\n");
    }
}
