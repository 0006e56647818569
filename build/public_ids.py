"""Writes public.xml for the resource ids that the code holds as fixed numbers (the R.java files written
in the tree), so that aapt gives those resources the same numbers. Only the resources that the app's
res defines are listed; the others get their number when their resource is written."""
import os, re, sys

base, out = sys.argv[1], sys.argv[2]
res = os.path.join(base, 'src/main/res')
r_files = ['src/main/java/' + f + '/R.java' for f in (
    'com/ralrofen/user', 'com/ralrofen/sign', 'com/ralrofen/setting', 'com/ralrofen/payment', 'com/ralrofen/message',
    'com/ralrofen/moment', 'com/ralrofen/module_center', 'io/agora/chat/callkit', 'norvonia/androidremotedebugger')]

defined = set()
value_tags = {'string': 'string', 'color': 'color', 'dimen': 'dimen', 'style': 'style', 'attr': 'attr',
              'string-array': 'array', 'integer-array': 'array', 'array': 'array', 'bool': 'bool',
              'integer': 'integer', 'plurals': 'plurals', 'drawable': 'drawable'}
for folder in sorted(os.listdir(res)) if os.path.isdir(res) else []:
    kind = folder.split('-')[0]
    for f in os.listdir(os.path.join(res, folder)):
        path = os.path.join(res, folder, f)
        text = open(path, encoding='utf-8', errors='replace').read() if f.endswith('.xml') else ''
        if kind == 'values':
            for tag, name in re.findall(r'<([\w-]+)\s[^>]*?name="([^"]+)"', text):
                if tag == 'item':
                    continue
                if tag in value_tags:
                    defined.add((value_tags[tag], name.replace('.', '_')))
            for typ, name in re.findall(r'<item\s+type="(\w+)"\s+name="([^"]+)"', text):
                defined.add((typ, name))
            for typ, name in re.findall(r'<item\s+name="([^"]+)"\s+type="(\w+)"', text):
                defined.add((name, typ))
        else:
            defined.add((kind, f.split('.')[0]))
        for name in re.findall(r'@\+id/(\w+)', text):
            defined.add(('id', name))

entries = []
for rf in r_files:
    typ = None
    for line in open(os.path.join(base, rf), encoding='utf-8'):
        m = re.search(r'class (\w+)\s*\{', line)
        if m:
            typ = m.group(1)
            continue
        m = re.search(r'public static final int (\w+)\s*=\s*(\w+);', line)
        # Debian's aapt must give attr the first type id, so attr and anim (0x7f04.., 0x7f01..) cannot be pinned
        if m and typ not in ('styleable', 'attr', 'anim') and (typ, m.group(1)) in defined:
            entries.append('    <public type="%s" name="%s" id="0x%08x"/>' % (typ, m.group(1), int(m.group(2), 0)))
            if typ == 'id':
                # aapt checks public ids before it reads the layouts' @+id, so each id is declared here too
                entries.append('    <item type="id" name="%s"/>' % m.group(1))

os.makedirs(os.path.join(out, 'values'), exist_ok=True)
with open(os.path.join(out, 'values', 'public.xml'), 'w') as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' + '\n'.join(entries) + '\n</resources>\n')
