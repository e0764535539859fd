// Offline renderer shared by reader.html and chat.html: turns Markdown and Mathpix Markdown into
// HTML (headings, lists, pipe tables, figures, links, math shown as TeX) and talks to the app
// through the OnlyIdeasNative bridge with {type, detail} messages.
var OnlyIdeas = (function () {
  function post(type, detail) {
    try { window.OnlyIdeasNative.postMessage(JSON.stringify({type: type, detail: detail || {}})); } catch (e) {}
  }
  function esc(text) {
    return String(text).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;').replace(/"/g, '&quot;');
  }
  function resolve(url, base) {
    url = url.replace(/&amp;/g, '&');
    if (/^(https?:|data:image\/)/i.test(url)) return url;
    if (!base || /^[a-z]+:/i.test(url)) return '';
    return base.replace(/\/+$/, '') + '/' + url.replace(/^\.?\/+/, '');
  }
  // Inline text: math first (kept as TeX), then figures, links, code, bold and italics.
  function inline(text, base, counts) {
    var kept = [];
    function keep(html) { kept.push(html); return '\u0000' + (kept.length - 1) + '\u0000'; }
    var out = esc(text)
      .replace(/\$\$([\s\S]+?)\$\$|\\\[([\s\S]+?)\\\]/g, function (m, a, b) {
        counts.equations++; return keep('<div class="math">' + (a || b) + '</div>');
      })
      .replace(/\\\(([\s\S]+?)\\\)|\$([^$\n]+?)\$/g, function (m, a, b) {
        counts.equations++; return keep('<span class="math">' + (a || b) + '</span>');
      })
      .replace(/`([^`]+)`/g, function (m, code) { return keep('<code>' + code + '</code>'); })
      .replace(/!\[([^\]]*)\]\(([^)\s]+)[^)]*\)/g, function (m, alt, src) {
        var url = resolve(src, base);
        if (!url) return alt;
        counts.images++;
        return keep('<figure><img src="' + esc(url) + '" alt="' + alt + '"><figcaption>' + alt + '</figcaption></figure>');
      })
      .replace(/\[([^\]]+)\]\(([^)\s]+)[^)]*\)/g, function (m, label, href) {
        return keep('<a href="#" data-url="' + esc(href.replace(/&amp;/g, '&')) + '">' + label + '</a>');
      })
      .replace(/\*\*([^*]+)\*\*/g, '<strong>$1</strong>')
      .replace(/(^|[^*])\*([^*\n]+)\*/g, '$1<em>$2</em>');
    return out.replace(/\u0000(\d+)\u0000/g, function (m, i) { return kept[+i]; });
  }
  function cells(line) {
    return line.trim().replace(/^\|/, '').replace(/\|$/, '').split('|');
  }
  // Block structure, line by line. Returns {html, images, tables, equations}.
  function render(source, base, counts) {
    counts = counts || {images: 0, tables: 0, equations: 0};
    var lines = String(source || '').replace(/\r\n?/g, '\n').split('\n');
    var html = [], para = [], list = null;
    function flush() {
      if (para.length) html.push('<p>' + inline(para.join(' '), base, counts) + '</p>');
      para = [];
      if (list) html.push('</' + list + '>');
      list = null;
    }
    for (var i = 0; i < lines.length; i++) {
      var line = lines[i], t = line.trim(), m;
      if (t === '$$' || t === '\\[') {
        var end = t === '$$' ? '$$' : '\\]', body = [];
        while (++i < lines.length && lines[i].trim() !== end) body.push(lines[i]);
        flush();
        html.push(inline('$$' + body.join('\n') + '$$', base, counts));
      } else if (!t) {
        flush();
      } else if ((m = /^(#{1,6})\s+(.*)$/.exec(t))) {
        flush();
        html.push('<h' + m[1].length + '>' + inline(m[2], base, counts) + '</h' + m[1].length + '>');
      } else if (t.charAt(0) === '|') {
        flush();
        var rows = [];
        for (; i < lines.length && lines[i].trim().charAt(0) === '|'; i++) rows.push(lines[i]);
        i--;
        var table = '<table>';
        for (var r = 0; r < rows.length; r++) {
          if (/^\|?[\s:|-]+\|?$/.test(rows[r].trim())) continue;
          var tag = r === 0 ? 'th' : 'td', row = cells(rows[r]);
          table += '<tr>';
          for (var c = 0; c < row.length; c++) table += '<' + tag + '>' + inline(row[c].trim(), base, counts) + '</' + tag + '>';
          table += '</tr>';
        }
        counts.tables++;
        html.push(table + '</table>');
      } else if ((m = /^([-*+]|\d+[.)])\s+(.*)$/.exec(t))) {
        var kind = /\d/.test(m[1]) ? 'ol' : 'ul';
        if (para.length || list !== kind) { flush(); html.push('<' + kind + '>'); list = kind; }
        html.push('<li>' + inline(m[2], base, counts) + '</li>');
      } else {
        if (list) flush();
        para.push(t);
      }
    }
    flush();
    counts.html = html.join('\n');
    return counts;
  }
  // Links never navigate the page: the app opens them.
  document.addEventListener('click', function (event) {
    var link = event.target.closest ? event.target.closest('a[data-url]') : null;
    if (link) {
      event.preventDefault();
      post('openUrl', {url: link.getAttribute('data-url')});
    }
  });
  return {post: post, esc: esc, render: render};
})();
