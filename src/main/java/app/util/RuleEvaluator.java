/*
 * Evaluates text rules against a list of lines and extracts values from that list. compare applies
 * one named operator to a single string, and matchList applies it across the whole list.
 * evaluateExpression parses "index,op,value" strings and routes them to one of those two, and
 * evaluateRule combines such expressions into nested AND/OR lists. extractValues uses the same
 * operators to locate lines and pull out values by index, offset or regex capture group. The class
 * holds no state.
 */
package app.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;


public class RuleEvaluator {
    /**
     * eq and neq test exact equality, in tests that value contains target, sw and ew test prefix
     * and suffix, and reg and regs require the whole string to match the regex via String.matches.
     * Any other operator yields false.
     */
    public static boolean compare(String op, String value, String target) {
        switch (op) {
            case "eq":
                return value.equals(target);
            case "neq":
                return !value.equals(target);
            case "in":
                return value.contains(target);
            case "sw":
                return value.startsWith(target);
            case "ew":
                return value.endsWith(target);
            case "reg":
            case "regs":
                return value.matches(target);
            default:
                return false;
        }
    }

    public static boolean matchList(String op, List<String> lines, String target) {
        switch (op) {
            case "c":
                // c and nc test whether some line equals target exactly, not whether a line
                // contains it.
                return lines.contains(target);
            case "nc":
                return !lines.contains(target);
            case "a-regs":
                // Concatenate all lines and match with regex
                String allContent = ListStreams.stream(lines)
                    .map(String::trim)
                    .collect(Collectors.joining());
                return allContent.matches(target);
            default:
                // Any other operator succeeds if at least one line satisfies compare, and an empty
                // list gives false.
                for (String line : lines) {
                    if (compare(op, line, target)) {
                        return true;
                    }
                }
                return false;
        }
    }

    /**
     * Returns values in extraction order, at most one per extraction. Extractions that find
     * nothing add nothing, so the result can be shorter than the extraction list and its positions
     * need not line up with it. Empty inputs return an empty list.
     */
    public static List<String> extractValues(List<String> lines, List<Object> extractions) {
        if (extractions.isEmpty() || lines.isEmpty())
            return Collections.emptyList();
        
        boolean isAndMode = true; // Default is AND
        int startIndex = 0;
        
        // Check if first element is AND/OR operator
        if (extractions.size() > 1 && extractions.get(0) instanceof String) {
            String firstOp = (String) extractions.get(0);
            // Any leading string other than "&" selects OR mode. A list holding a single string is
            // not read as an operator; that string is treated as an extraction instead.
            isAndMode = "&".equals(firstOp);
            startIndex = 1;
        }
        
        List<String> results = new ArrayList<>();
        
        for (int i = startIndex; i < extractions.size(); i++) {
            Object extraction = extractions.get(i);
            
            if (extraction instanceof Number) {
                // Line index extraction
                Number indexNum = (Number) extraction;
                // Negative numbers count from the end of the list, as handled by getItemAt.
                String value = getItemAt(lines, indexNum.intValue());
                if (value != null) {
                    results.add(value);
                    if (!isAndMode) {
                        // OR mode: return on first success
                        return results;
                    }
                }
            } else if (extraction instanceof String) {
                String extractionStr = (String) extraction;
                // An extraction string has the form "op,ref" or "op,ref,offset". For example,
                // "eq,Total,1" finds the first line equal to Total and takes the line after it.
                String[] parts = extractionStr.split(",");
                if (parts.length < 2)
                    continue;
                
                String op = parts[0].trim();
                String ref = parts[1].trim();
                int offset = 0;
                
                // Support two formats:
                // 1. ["op", "ref"] - no offset
                // 2. ["op", "ref", offset] - with offset
                if (parts.length == 2) {
                    offset = 0;
                } else if (parts.length == 3) {
                    // Has offset
                    try {
                        offset = Integer.parseInt(parts[2].trim());
                    } catch (Exception e) {
                        offset = 0;
                    }
                } else if (parts.length > 3) {
                    // Reference contains commas, parse offset from last part
                    try {
                        offset = Integer.parseInt(parts[parts.length - 1].trim());
                    } catch (Exception e) {
                        // Not a number, offset stays 0
                    }
                    // With more than three parts, the middle parts are rejoined as the reference
                    // and the last part is always left out of it, whether or not it is numeric.
                    // For example, "reg,a{1,3},2" gives the reference "a{1,3}" and offset 2.
                    ref = String.join(",", Arrays.copyOfRange(parts, 1, parts.length - 1)).trim();
                }
                
                boolean matched = false;
                if ("a-regs".equals(op)) {
                    // Special handling for a-regs: operate on whole list
                    try {
                        // a-regs ignores the offset: lines are trimmed and joined as in matchList,
                        // the pattern is searched with find rather than matched whole, and capture
                        // group 1 becomes the value. Invalid regex syntax, or a pattern with no
                        // group 1, throws; the exception is swallowed and nothing is added.
                        String allContent = ListStreams.stream(lines)
                            .map(String::trim)
                            .collect(Collectors.joining(""));
                        Pattern pattern = Pattern.compile(ref);
                        Matcher matcher = pattern.matcher(allContent);
                        if (matcher.find()) {
                            results.add(matcher.group(1));
                            matched = true;
                        }
                    } catch (Exception e) {}
                } else {
                    // Normal extraction logic
                    for (int j = 0; j < lines.size(); j++) {
                        String line = lines.get(j);
                        if (compare(op, line, ref)) {
                            // Found matching line, apply offset
                            int extractIndex = j + offset;
                            // A match whose offset lands outside the list is skipped, and the
                            // search moves on to the next matching line.
                            if (extractIndex >= lines.size() || extractIndex < 0)
                                continue;
                            
                            String extractedValue;
                            // For regs with offset 0, the value is capture group 1 of the matching
                            // line instead of the line itself, and if the group cannot be read the
                            // search for this extraction stops with no result. Other operators,
                            // and regs with a non-zero offset, take the line at j + offset.
                            if ("regs".equals(op) && offset == 0) {
                                // Only extract regex group if offset is 0; stop searching if it fails
                                try {
                                    Pattern pattern = Pattern.compile(ref);
                                    Matcher matcher = pattern.matcher(line);
                                    if (matcher.find()) {
                                        extractedValue = matcher.group(1);
                                    } else {
                                        break;
                                    }
                                } catch (Exception e) {
                                    break;
                                }
                            } else {
                                extractedValue = lines.get(extractIndex);
                            }
                            
                            results.add(extractedValue);
                            matched = true;
                            // Only the first usable match for each extraction is kept.
                            break; // Found one match for this extraction condition
                        }
                    }
                }
                
                // OR mode returns the single value from the first extraction that succeeds, while
                // AND mode collects one value from each extraction that succeeds.
                if (!isAndMode && matched) {
                    // OR mode: return on first success
                    return results;
                }
                
                // AND mode: continue even if not matched
            }
        }
        
        return results;
    }
    
    public static String getItemAt(List<String> lines, int index) {
        // With three lines, index 1 gives lines[1], -1 gives the last line and -3 the first, while
        // 3 and -4 both give null.
        if (index >= 0 && index < lines.size()) {
            return lines.get(index);
        }
        if (index < 0 && Math.abs(index) <= lines.size()) {
            return lines.get(lines.size() + index);
        }
        return null;
    }

    /**
     * 评估规则条件
     * @param lines 当前页面的状态行列表
     * @param condition 规则条件列表，可能包含子列表
     * @return 条件是否成立
     */
    public static boolean evaluateRule(List<String> lines, List<?> condition) {
        // A null or empty condition is false, and this includes an empty nested list.
        if (condition == null || condition.isEmpty()) {
            return false;
        }
        
        // 单个元素的情况（字符串或子列表）
        if (condition.size() == 1) {
            Object item = condition.get(0);
            if (item instanceof String) {
                return evaluateExpression(lines, (String) item);
            } else {
                // A one-element condition that holds a list is unwrapped and evaluated
                // recursively.
                return evaluateRule(lines, (List<?>) item);
            }
        }
        
        // 第一个元素是逻辑运算符
        String operator = (String) condition.get(0);
        boolean isAnd = "&".equals(operator);
        
        // 评估所有子条件
        for (int i = 1; i < condition.size(); i++) {
            Object item = condition.get(i);
            boolean result;
            
            if (item instanceof String) {
                result = evaluateExpression(lines, (String) item);
            } else {
                result = evaluateRule(lines, (List<?>) item);
            }
            
            // AND模式：所有条件必须为true，遇到false立即返回
            if (isAnd && !result) {
                return false;
            }
            
            // OR模式：任一条件为true即成立，遇到true立即返回
            if (!isAnd && result) {
                return true;
            }
        }
        
        return isAnd; // AND模式返回true，OR模式返回false
    }

    public static boolean evaluateExpression(List<String> lines, String expression) {
        // The literal "true", in any letter case, holds without looking at the lines.
        if ("true".equalsIgnoreCase(expression))
            return true;

        // Limiting the split to three parts lets the value itself contain commas, so in
        // "0,reg,a{1,3}" the value "a{1,3}" stays intact.
        String[] parts = expression.split(",", 3);
        if (parts.length < 3)
            return false;
        
        try {
            // A non-numeric index throws NumberFormatException and the catch returns false. An
            // invalid regex passed to reg or regs also ends as false.
            int index = Integer.parseInt(parts[0].trim());
            String op = parts[1].trim();
            String value = parts[2].trim();
            
            // A negative index selects a whole-list operation: for example, "-1,c,OK" is true if
            // some line equals OK.
            if (index < 0) {
                // List operation (c, nc, a-regs, or any line matching)
                return matchList(op, lines, value);
            } else if (index < lines.size()) {
                // Single line operation
                return compare(op, lines.get(index), value);
            }
        } catch (Exception e) {
            return false;
        }
        
        return false;
    }
}
