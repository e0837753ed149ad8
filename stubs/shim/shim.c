/*
 * libshim: a stand-in for the app's native engine (the real one is not to be had here). It is
 * written from the calls in Engine.java and the contracts in the project's notes: the note
 * template natives (fields, expressions, values, HTML) and the unit-aware chain calculator.
 * Only the natives the app calls are here.
 */
#include <jni.h>
#include <ctype.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#ifndef M_PI
#define M_PI 3.14159265358979323846
#endif

/* ---------- growing strings ---------- */

typedef struct { char *s; size_t n, cap; } Buf;

static void bput(Buf *b, const char *s, size_t n)
{
    if (b->n + n + 1 > b->cap) {
        b->cap = (b->n + n + 1) * 2 + 64;
        b->s = realloc(b->s, b->cap);
    }
    memcpy(b->s + b->n, s, n);
    b->n += n;
    b->s[b->n] = 0;
}

static void bputs(Buf *b, const char *s) { bput(b, s, strlen(s)); }
static void bputc(Buf *b, char c) { bput(b, &c, 1); }

static char *bstr(Buf *b)
{
    if (!b->s) bput(b, "", 0);
    return b->s;
}

static char *jdup(JNIEnv *env, jstring s)
{
    if (!s) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

static jstring jstr(JNIEnv *env, const char *s) { return (*env)->NewStringUTF(env, s ? s : ""); }

static void sb_set(JNIEnv *env, jobject sb, const char *s)
{
    if (!sb) return;
    jclass cls = (*env)->GetObjectClass(env, sb);
    (*env)->CallVoidMethod(env, sb, (*env)->GetMethodID(env, cls, "setLength", "(I)V"), 0);
    (*env)->CallObjectMethod(env, sb, (*env)->GetMethodID(env, cls, "append",
        "(Ljava/lang/String;)Ljava/lang/StringBuilder;"), jstr(env, s));
}

/* ---------- flat JSON objects ---------- */

typedef struct { char *k, *v; } KV;
typedef struct { KV *kv; int n; } Obj;

static void put_utf8(Buf *b, unsigned cp)
{
    char c[4];
    if (cp < 0x80) { bputc(b, (char)cp); return; }
    if (cp < 0x800) { c[0] = 0xC0 | (cp >> 6); c[1] = 0x80 | (cp & 63); bput(b, c, 2); return; }
    if (cp < 0x10000) {
        c[0] = 0xE0 | (cp >> 12); c[1] = 0x80 | ((cp >> 6) & 63); c[2] = 0x80 | (cp & 63);
        bput(b, c, 3); return;
    }
    c[0] = 0xF0 | (cp >> 18); c[1] = 0x80 | ((cp >> 12) & 63); c[2] = 0x80 | ((cp >> 6) & 63);
    c[3] = 0x80 | (cp & 63);
    bput(b, c, 4);
}

static const char *ws(const char *p) { while (*p && isspace((unsigned char)*p)) p++; return p; }

/* Reads a JSON string at p (on the quote) into out; returns the end or NULL. */
static const char *json_string(const char *p, Buf *out)
{
    p++;
    while (*p && *p != '"') {
        if (*p != '\\') { bputc(out, *p++); continue; }
        p++;
        switch (*p) {
        case 'n': bputc(out, '\n'); break;
        case 't': bputc(out, '\t'); break;
        case 'r': bputc(out, '\r'); break;
        case 'b': bputc(out, '\b'); break;
        case 'f': bputc(out, '\f'); break;
        case 'u': {
            unsigned cp = 0;
            if (sscanf(p + 1, "%4x", &cp) != 1) return NULL;
            p += 4;
            if (cp >= 0xD800 && cp < 0xDC00 && p[1] == '\\' && p[2] == 'u') {
                unsigned lo = 0;
                if (sscanf(p + 3, "%4x", &lo) == 1 && lo >= 0xDC00 && lo < 0xE000) {
                    cp = 0x10000 + ((cp - 0xD800) << 10) + (lo - 0xDC00);
                    p += 6;
                }
            }
            put_utf8(out, cp);
            break;
        }
        case 0: return NULL;
        default: bputc(out, *p);
        }
        p++;
    }
    return *p == '"' ? p + 1 : NULL;
}

/* Parses a flat JSON object of strings, numbers and literals; n is -1 when s is not one. */
static Obj json_obj(const char *s)
{
    Obj o = { NULL, -1 };
    if (!s) return o;
    const char *p = ws(s);
    if (*p != '{') return o;
    o.n = 0;
    p = ws(p + 1);
    if (*p == '}') return o;
    for (;;) {
        Buf k = {0}, v = {0};
        if (*p != '"' || !(p = json_string(p, &k))) goto bad;
        p = ws(p);
        if (*p != ':') goto bad;
        p = ws(p + 1);
        if (*p == '"') {
            if (!(p = json_string(p, &v))) goto bad;
        } else {
            const char *e = p;
            while (*e && *e != ',' && *e != '}' && !isspace((unsigned char)*e)) e++;
            if (e == p || *p == '{' || *p == '[') goto bad;
            if (!(e - p == 4 && !strncmp(p, "null", 4))) bput(&v, p, e - p);
            p = e;
        }
        o.kv = realloc(o.kv, sizeof(KV) * (o.n + 1));
        o.kv[o.n].k = bstr(&k);
        o.kv[o.n].v = bstr(&v);
        o.n++;
        p = ws(p);
        if (*p == ',') { p = ws(p + 1); continue; }
        if (*p == '}') return o;
        goto bad;
    }
bad:
    o.n = -1;
    return o;
}

static const char *obj_get(Obj *o, const char *k)
{
    for (int i = 0; i < o->n; i++)
        if (!strcmp(o->kv[i].k, k)) return o->kv[i].v;
    return NULL;
}

static void obj_free(Obj *o)
{
    for (int i = 0; i < o->n; i++) { free(o->kv[i].k); free(o->kv[i].v); }
    free(o->kv);
}

static void json_quote(Buf *b, const char *s)
{
    bputc(b, '"');
    for (; *s; s++) {
        unsigned char c = (unsigned char)*s;
        if (c == '"' || c == '\\') { bputc(b, '\\'); bputc(b, c); }
        else if (c == '\n') bputs(b, "\\n");
        else if (c < 0x20) { char t[8]; snprintf(t, sizeof t, "\\u%04x", c); bputs(b, t); }
        else bputc(b, c);
    }
    bputc(b, '"');
}

/* ---------- note templates ---------- */

/* A part is text (name NULL) or a field: [name], [name=expr], each with an optional :value. */
typedef struct { char *text, *name, *expr, *value; } Part;
typedef struct { Part *p; int n; } Doc;

static int name_char(char c, int first)
{
    return isalpha((unsigned char)c) || c == '_' || (!first && isdigit((unsigned char)c));
}

static void add_part(Doc *d, char *text, char *name, char *expr, char *value)
{
    d->p = realloc(d->p, sizeof(Part) * (d->n + 1));
    d->p[d->n++] = (Part){ text, name, expr, value };
}

static char *ndup(const char *s, size_t n)
{
    char *r = malloc(n + 1);
    memcpy(r, s, n);
    r[n] = 0;
    return r;
}

static Doc parse_doc(const char *s)
{
    Doc d = { NULL, 0 };
    const char *t = s ? s : "";
    const char *p = t;
    while (*p) {
        const char *end = *p == '[' ? strchr(p, ']') : NULL;
        const char *q = p + 1;
        if (end && name_char(*q, 1)) {
            while (name_char(*q, 0)) q++;
            const char *n_end = q, *e_start = NULL, *e_end = NULL, *v = NULL;
            if (*q == '=') {
                e_start = q + 1;
                while (q < end && *q != ':') q++;
                e_end = q;
            }
            if (*q == ':') v = q + 1;
            else if (q != end) v = NULL, q = NULL;
            if (q) {
                if (p > t) add_part(&d, ndup(t, p - t), NULL, NULL, NULL);
                add_part(&d, NULL, ndup(p + 1, n_end - p - 1),
                         e_start ? ndup(e_start, e_end - e_start) : NULL,
                         ndup(v ? v : "", v ? (size_t)(end - v) : 0));
                p = t = end + 1;
                continue;
            }
        }
        p++;
    }
    if (p > t) add_part(&d, ndup(t, p - t), NULL, NULL, NULL);
    return d;
}

static void free_doc(Doc *d)
{
    for (int i = 0; i < d->n; i++) {
        free(d->p[i].text); free(d->p[i].name); free(d->p[i].expr); free(d->p[i].value);
    }
    free(d->p);
}

static char *doc_string(Doc *d)
{
    Buf b = {0};
    for (int i = 0; i < d->n; i++) {
        Part *p = &d->p[i];
        if (!p->name) { bputs(&b, p->text); continue; }
        bputc(&b, '[');
        bputs(&b, p->name);
        if (p->expr) { bputc(&b, '='); bputs(&b, p->expr); }
        if (*p->value) { bputc(&b, ':'); bputs(&b, p->value); }
        bputc(&b, ']');
    }
    return bstr(&b);
}

static int find_field(Doc *d, const char *name)
{
    for (int i = 0; i < d->n; i++)
        if (d->p[i].name && !strcmp(d->p[i].name, name)) return i;
    return -1;
}

/* Sets a field's value, leaving out the characters that would end the field. */
static void set_value(Part *p, const char *v)
{
    Buf b = {0};
    for (; *v; v++)
        if (*v != '[' && *v != ']' && *v != '\n') bputc(&b, *v);
    free(p->value);
    p->value = bstr(&b);
}

static char *values_json(Doc *d)
{
    Buf b = {0};
    int first = 1;
    bputc(&b, '{');
    for (int i = 0; i < d->n; i++) {
        if (!d->p[i].name) continue;
        if (!first) bputc(&b, ',');
        first = 0;
        json_quote(&b, d->p[i].name);
        bputc(&b, ':');
        json_quote(&b, d->p[i].value);
    }
    bputc(&b, '}');
    return bstr(&b);
}

/* Gives the fields named in the object their values; inputs_only leaves results alone. */
static void apply_values(Doc *d, const char *json, int inputs_only)
{
    Obj o = json_obj(json);
    for (int i = 0; i < o.n; i++) {
        int f = find_field(d, o.kv[i].k);
        if (f >= 0 && !(inputs_only && d->p[f].expr)) set_value(&d->p[f], o.kv[i].v);
    }
    obj_free(&o);
}

/* ---------- expressions ---------- */

enum { V_OK, V_BLANK, V_ERROR };
typedef struct { double v; int st; } Val;
typedef struct { const char *p; Doc *d; Val *vals; int upto; int bad; } Ex;

static Val mk(double v) { Val r = { v, V_OK }; if (!isfinite(v)) r.st = V_ERROR; return r; }

static Val join(Val a, Val b, double v)
{
    if (a.st == V_BLANK || b.st == V_BLANK) return (Val){ 0, V_BLANK };
    if (a.st == V_ERROR || b.st == V_ERROR) return (Val){ 0, V_ERROR };
    return mk(v);
}

static int parse_number(const char *s, double *out)
{
    char *e;
    s = ws(s);
    if (!*s) return 0;
    *out = strtod(s, &e);
    return e != s && !*ws(e);
}

static Val ex_expr(Ex *x);

static Val ex_primary(Ex *x)
{
    x->p = ws(x->p);
    if (*x->p == '(') {
        x->p++;
        Val v = ex_expr(x);
        x->p = ws(x->p);
        if (*x->p == ')') x->p++; else x->bad = 1;
        return v;
    }
    if (isdigit((unsigned char)*x->p) || *x->p == '.') {
        char *e;
        double v = strtod(x->p, &e);
        x->p = e;
        return mk(v);
    }
    if (name_char(*x->p, 1)) {
        const char *s = x->p;
        while (name_char(*x->p, 0)) x->p++;
        char *name = ndup(s, x->p - s);
        int f = find_field(x->d, name);
        Val v = { 0, V_ERROR };
        if (f >= 0) {
            if (!x->d->p[f].expr) {
                double n;
                v = parse_number(x->d->p[f].value, &n) ? mk(n) : (Val){ 0, V_BLANK };
            } else {
                v = f < x->upto ? x->vals[f] : (Val){ 0, V_BLANK };
            }
        } else if (!strcmp(name, "pi")) {
            v = mk(M_PI);
        } else if (!strcmp(name, "sqrt") && *ws(x->p) == '(') {
            Val a = ex_primary(x);
            v = a.st == V_OK && a.v < 0 ? (Val){ 0, V_ERROR } : join(a, a, sqrt(a.v));
        } else {
            x->bad = 1;
        }
        free(name);
        return v;
    }
    x->bad = 1;
    return (Val){ 0, V_ERROR };
}

static Val ex_unary(Ex *x);

static Val ex_power(Ex *x)
{
    Val a = ex_primary(x);
    x->p = ws(x->p);
    if (*x->p == '^') {
        x->p++;
        Val b = ex_unary(x);
        return join(a, b, pow(a.v, b.v));
    }
    return a;
}

static Val ex_unary(Ex *x)
{
    x->p = ws(x->p);
    if (*x->p == '-') { x->p++; Val a = ex_unary(x); a.v = -a.v; return a; }
    if (*x->p == '+') { x->p++; return ex_unary(x); }
    return ex_power(x);
}

static Val ex_term(Ex *x)
{
    Val a = ex_unary(x);
    for (;;) {
        x->p = ws(x->p);
        char op = *x->p;
        if (op != '*' && op != '/') return a;
        x->p++;
        Val b = ex_unary(x);
        if (op == '/' && b.st == V_OK && b.v == 0 && a.st != V_BLANK) a = (Val){ 0, V_ERROR };
        else a = join(a, b, op == '*' ? a.v * b.v : a.v / b.v);
    }
}

static Val ex_expr(Ex *x)
{
    Val a = ex_term(x);
    for (;;) {
        x->p = ws(x->p);
        char op = *x->p;
        if (op != '+' && op != '-') return a;
        x->p++;
        Val b = ex_term(x);
        a = join(a, b, op == '+' ? a.v + b.v : a.v - b.v);
    }
}

static void fmt_decimal(char *out, size_t n, double v, int decimal)
{
    if (decimal >= 0) snprintf(out, n, "%.*f", decimal, v);
    else snprintf(out, n, "%.12g", v);
    /* No minus sign on a value that shows as zero. */
    if (out[0] == '-' && strspn(out + 1, "0.") == strlen(out + 1)) memmove(out, out + 1, strlen(out));
}

/* Evaluates the results in order, writing each one's value into the document. */
static void calculate_doc(Doc *d, int decimal)
{
    Val *vals = calloc(d->n + 1, sizeof(Val));
    for (int i = 0; i < d->n; i++) {
        Part *p = &d->p[i];
        if (!p->name || !p->expr) continue;
        Ex x = { p->expr, d, vals, i, 0 };
        Val v = ex_expr(&x);
        if (x.bad || *ws(x.p)) v.st = V_ERROR;
        vals[i] = v;
        char out[64];
        if (v.st == V_OK) fmt_decimal(out, sizeof out, v.v, decimal);
        else strcpy(out, v.st == V_BLANK ? "" : "Error");
        set_value(p, out);
    }
    free(vals);
}

static void html_escape(Buf *b, const char *s, size_t n)
{
    for (size_t i = 0; i < n; i++) {
        switch (s[i]) {
        case '&': bputs(b, "&amp;"); break;
        case '<': bputs(b, "&lt;"); break;
        case '>': bputs(b, "&gt;"); break;
        case '"': bputs(b, "&quot;"); break;
        case '\'': bputs(b, "&#39;"); break;
        default: bputc(b, s[i]);
        }
    }
}

static char *url_decode(const char *s)
{
    Buf b = {0};
    for (; *s; s++) {
        unsigned c;
        if (*s == '%' && sscanf(s + 1, "%2x", &c) == 1 && isxdigit((unsigned char)s[2])) {
            bputc(&b, (char)c);
            s += 2;
        } else {
            bputc(&b, *s);
        }
    }
    return bstr(&b);
}

#define NATIVE(ret, name) JNIEXPORT ret JNICALL Java_com_aldabex_a_dewalt_Engine_##name

NATIVE(jstring, getTitle)(JNIEnv *env, jobject self, jstring content)
{
    char *c = jdup(env, content);
    if (!c) return jstr(env, "");
    char *nl = strchr(c, '\n');
    if (nl) *nl = 0;
    char *s = (char *)ws(c);
    size_t n = strlen(s);
    while (n && isspace((unsigned char)s[n - 1])) s[--n] = 0;
    jstring r = jstr(env, s);
    free(c);
    return r;
}

static jstring doc_result(JNIEnv *env, Doc *d, int as_json)
{
    char *s = as_json ? values_json(d) : doc_string(d);
    jstring r = jstr(env, s);
    free(s);
    free_doc(d);
    return r;
}

NATIVE(jstring, setVariables)(JNIEnv *env, jobject self, jstring content, jstring meta)
{
    char *c = jdup(env, content), *m = jdup(env, meta);
    Doc d = parse_doc(c);
    apply_values(&d, m, 0);
    free(c); free(m);
    return doc_result(env, &d, 0);
}

NATIVE(jstring, setTemplateData)(JNIEnv *env, jobject self, jstring content, jstring tmpdata,
                                 jstring name, jintArray idx)
{
    char *c = jdup(env, content), *t = jdup(env, tmpdata), *n = jdup(env, name);
    Doc d = parse_doc(c);
    if (t && *t) {
        char *json = url_decode(t);
        apply_values(&d, json, 1);
        free(json);
    }
    int order = -1;
    for (int i = 0, k = 0; n && i < d.n; i++) {
        if (!d.p[i].name) continue;
        if (!strcmp(d.p[i].name, n)) { order = k; break; }
        k++;
    }
    if (idx && (*env)->GetArrayLength(env, idx) > 0) (*env)->SetIntArrayRegion(env, idx, 0, 1, &order);
    free(c); free(t); free(n);
    return doc_result(env, &d, 0);
}

NATIVE(jstring, getVarsMeta)(JNIEnv *env, jobject self, jstring content, jstring meta)
{
    char *c = jdup(env, content);
    Doc d = parse_doc(c);
    free(c);
    return doc_result(env, &d, 1);
}

NATIVE(jstring, getTemplateData)(JNIEnv *env, jobject self, jstring content, jstring meta,
                                 jstring vars)
{
    return Java_com_aldabex_a_dewalt_Engine_getVarsMeta(env, self, content, meta);
}

NATIVE(jstring, calculate)(JNIEnv *env, jobject self, jstring content, jstring noteMeta,
                           jstring varsMeta, jstring changed, jint cursorIdx, jint mode,
                           jobject newVarData, jintArray cursorPos, jintArray changeFlag,
                           jobject error)
{
    char *c = jdup(env, content), *m = jdup(env, noteMeta);
    Obj o = json_obj(m);
    const char *dec = obj_get(&o, "decimal");
    int decimal = dec && *dec ? atoi(dec) : -1;
    obj_free(&o);
    Doc d = parse_doc(c);
    calculate_doc(&d, decimal);
    char *json = values_json(&d);
    sb_set(env, newVarData, json);
    free(json); free(c); free(m);
    return doc_result(env, &d, 0);
}

NATIVE(jstring, stdToHtml)(JNIEnv *env, jobject self, jstring standard, jint txt,
                           jstring contType, jstring aligns)
{
    char *c = jdup(env, standard);
    Doc d = parse_doc(c);
    Buf b = {0};
    int line = 0;
    bputs(&b, "<h2 class=\"note-title\">");
    for (int i = 0; i < d.n; i++) {
        Part *p = &d.p[i];
        if (p->name) {
            if (line == 0) { bputc(&b, '['); html_escape(&b, p->name, strlen(p->name)); bputc(&b, ']'); continue; }
            bputs(&b, p->expr ? "<span class=\"note-result\" data-name=\"" :
                                "<input type=\"text\" class=\"note-input\" data-name=\"");
            html_escape(&b, p->name, strlen(p->name));
            bputs(&b, p->expr ? "\"></span>" : "\">");
            continue;
        }
        for (const char *s = p->text; *s;) {
            const char *nl = strchr(s, '\n');
            size_t n = nl ? (size_t)(nl - s) : strlen(s);
            html_escape(&b, s, n);
            if (!nl) break;
            bputs(&b, line == 0 ? "</h2>\n<div class=\"note-line\">" : "</div>\n<div class=\"note-line\">");
            line++;
            s = nl + 1;
        }
    }
    bputs(&b, line == 0 ? "</h2>\n" : "</div>\n");
    free(c);
    free_doc(&d);
    jstring r = jstr(env, b.s);
    free(b.s);
    return r;
}

/* ---------- calculator ---------- */

enum { U_NONE, U_FT, U_IN, U_FTIN, U_M, U_CM, U_MM };
static const char *UNIT_NAME[] = { "", "ft", "in", "in", "m", "cm", "mm" };
/* Inches in one of each unit. */
static const double UNIT_IN[] = { 1, 12, 1, 1, 100 / 2.54, 1 / 2.54, 0.1 / 2.54 };

typedef struct { double v; int unit, dim; } Q;

static int g_degrees = 1, g_saved_degrees = 1;

/* Reads whole, "a&b/c" and "b/c" numbers; 0 when s is not one. */
static int parse_mixed(const char *s, double *out)
{
    char buf[64];
    size_t n = 0;
    for (; *s && n < sizeof buf - 1; s++) if (*s != ',') buf[n++] = *s;
    buf[n] = 0;
    char *amp = strchr(buf, '&'), *slash = strchr(buf, '/');
    double whole = 0, num, den;
    if (!slash) {
        if (amp) *amp = 0;
        return (amp && !*ws(buf)) ? (*out = 0, 1) : parse_number(buf, out);
    }
    *slash = 0;
    if (amp) {
        *amp = 0;
        if (!parse_number(buf, &whole)) return 0;
    }
    if (!parse_number(amp ? amp + 1 : buf, &num) || !parse_number(slash + 1, &den) || den == 0) return 0;
    *out = whole + num / den;
    return 1;
}

static int ends_with(const char *s, size_t n, const char *suffix)
{
    size_t k = strlen(suffix);
    return n >= k && !strncmp(s + n - k, suffix, k);
}

static int parse_q(const char *value, Q *q)
{
    char s[128];
    snprintf(s, sizeof s, "%s", value ? value : "");
    char *p = (char *)ws(s);
    size_t n = strlen(p);
    while (n && isspace((unsigned char)p[n - 1])) p[--n] = 0;
    int neg = 0;
    if (*p == '-') { neg = 1; p++; n--; }
    q->unit = U_NONE;
    q->dim = 0;
    if (ends_with(p, n, "\xC2\xB2")) { q->dim = 2; n -= 2; }
    else if (ends_with(p, n, "\xC2\xB3")) { q->dim = 3; n -= 2; }
    static const struct { const char *s; int u; } suffix[] = {
        { "mm", U_MM }, { "cm", U_CM }, { "m", U_M }, { "in", U_IN }, { "ft", U_FT } };
    for (int i = 0; i < 5; i++)
        if (ends_with(p, n, suffix[i].s)) { q->unit = suffix[i].u; n -= strlen(suffix[i].s); break; }
    p[n] = 0;
    if (q->unit != U_NONE && !q->dim) q->dim = 1;
    if (q->dim && q->unit == U_NONE) return 0;
    char *ft = strstr(p, "ft");
    if (ft && q->unit != U_FT) {
        /* Feet and inches: "5ft 3&1/2in" (or "5ft 3" while the inches are typed). */
        double feet, inches = 0;
        *ft = 0;
        if (q->dim > 1 || (q->unit != U_IN && q->unit != U_NONE)) return 0;
        if (!parse_number(p, &feet)) return 0;
        if (*ws(ft + 2) && !parse_mixed(ft + 2, &inches)) return 0;
        q->v = feet * 12 + inches;
        q->unit = U_FTIN;
        q->dim = 1;
    } else if (!parse_mixed(p, &q->v)) {
        return 0;
    }
    if (neg) q->v = -q->v;
    return 1;
}

static void num_string(char *out, size_t n, double v)
{
    snprintf(out, n, "%.15g", v);
    if (!strcmp(out, "-0")) strcpy(out, "0");
}

static void q_string(char *out, size_t n, Q q)
{
    if (q.unit == U_FTIN) {
        long long n16 = llround(fabs(q.v) * 16);
        long long feet = n16 / 192, rem = n16 % 192, whole = rem / 16, num = rem % 16, den = 16;
        while (num && num % 2 == 0) { num /= 2; den /= 2; }
        char inch[48];
        if (num && whole) snprintf(inch, sizeof inch, "%lld&%lld/%lld", whole, num, den);
        else if (num) snprintf(inch, sizeof inch, "%lld/%lld", num, den);
        else snprintf(inch, sizeof inch, "%lld", whole);
        snprintf(out, n, "%s%lldft %sin", q.v < 0 && n16 ? "-" : "", feet, inch);
        return;
    }
    num_string(out, n, q.v);
    if (q.unit != U_NONE) {
        strncat(out, UNIT_NAME[q.unit], n - strlen(out) - 1);
        if (q.dim > 1) strncat(out, q.dim == 2 ? "\xC2\xB2" : "\xC2\xB3", n - strlen(out) - 1);
    }
}

/* b's value in a's unit, scaled by b's dimension. */
static double in_unit_of(Q a, Q b)
{
    return b.v * pow(UNIT_IN[b.unit] / UNIT_IN[a.unit], b.dim);
}

static int finite_q(Q *r) { return isfinite(r->v); }

/* Applies a chain operation; returns 0 on error. */
static int apply(int op, Q a, Q b, Q *r)
{
    *r = a;
    if (op == 8 || op == 9) { /* OpAdd, OpSub */
        if (a.unit == U_NONE) { a.unit = b.unit; a.dim = b.dim; *r = a; }
        if (b.unit == U_NONE) { b.unit = a.unit; b.dim = a.dim; }
        if (a.dim != b.dim) return 0;
        double bv = in_unit_of(a, b);
        r->v = op == 8 ? a.v + bv : a.v - bv;
    } else if (op == 5 || op == 6) { /* OpMul, OpDiv */
        if (op == 6 && b.v == 0) return 0;
        if (a.unit == U_NONE && b.unit != U_NONE) {
            if (op == 6) return 0;
            *r = b;
            r->v = a.v * b.v;
            return finite_q(r);
        }
        double bv = b.unit == U_NONE ? b.v : in_unit_of(a, b);
        int dim = op == 5 ? a.dim + b.dim : a.dim - b.dim;
        if (dim > 3 || dim < 0) return 0;
        r->v = op == 5 ? a.v * bv : a.v / bv;
        r->dim = dim;
        if (dim == 0) r->unit = U_NONE;
        else if (r->unit == U_FTIN && dim > 1) r->unit = U_IN;
    } else {
        if (a.unit != U_NONE || b.unit != U_NONE) return 0;
        if (op == 4) r->v = pow(a.v, b.v);                       /* OpPow */
        else if (op == 29) {                                      /* OpRoot: b-th root of a */
            if (b.v == 0) return 0;
            r->v = a.v < 0 && fmod(b.v, 2) == 1 ? -pow(-a.v, 1 / b.v) : pow(a.v, 1 / b.v);
        } else if (op == 34) {                                    /* OpChPct */
            if (a.v == 0) return 0;
            r->v = (b.v - a.v) / a.v * 100;
        } else return 0;
    }
    return finite_q(r);
}

static int to_unit(Q *q, int unit)
{
    if (q->unit == U_NONE || (unit == U_FTIN && q->dim != 1)) return 0;
    q->v *= pow(UNIT_IN[q->unit] / UNIT_IN[unit], q->dim);
    q->unit = unit;
    return 1;
}

/* Applies a FuncId function to q; returns 0 on error. */
static int function(int id, Q *q)
{
    double x = q->v, a = g_degrees ? M_PI / 180 : 1;
    switch (id) {
    case 88: return to_unit(q, U_FT);   /* FuncFeet */
    case 89: return to_unit(q, U_IN);   /* FuncInches */
    case 90: return to_unit(q, U_FTIN); /* FuncFtIn */
    case 87: q->v = M_PI; q->unit = U_NONE; q->dim = 0; return 1;
    case 71:                            /* FuncSquared */
        if (q->dim > 1) return 0;
        q->v = x * x;
        if (q->dim) { q->dim = 2; if (q->unit == U_FTIN) q->unit = U_IN; }
        return finite_q(q);
    case 4:                             /* FuncSqrt */
        if (x < 0 || (q->dim != 0 && q->dim != 2)) return 0;
        q->v = sqrt(x);
        if (q->dim) q->dim = 1;
        return 1;
    }
    if (q->unit != U_NONE) return 0;
    switch (id) {
    case 72: if (x == 0) return 0; q->v = 1 / x; break;
    case 20: if (x <= 0) return 0; q->v = log(x); break;
    case 21: if (x <= 0) return 0; q->v = log10(x); break;
    case 19: q->v = exp(x); break;
    case 74: q->v = pow(10, x); break;
    case 11: q->v = sin(x * a); break;
    case 10: q->v = cos(x * a); break;
    case 12:
        if (fabs(cos(x * a)) < 1e-12) return 0;
        q->v = tan(x * a);
        break;
    case 8: if (fabs(x) > 1) return 0; q->v = asin(x) / a; break;
    case 7: if (fabs(x) > 1) return 0; q->v = acos(x) / a; break;
    case 9: q->v = atan(x) / a; break;
    case 14: q->v = sinh(x); break;
    case 13: q->v = cosh(x); break;
    case 15: q->v = tanh(x); break;
    case 17: q->v = asinh(x); break;
    case 16: if (x < 1) return 0; q->v = acosh(x); break;
    case 18: if (fabs(x) >= 1) return 0; q->v = atanh(x); break;
    default: return 0;
    }
    if (fabs(q->v) < 1e-15) q->v = 0;
    return finite_q(q);
}

/* State: [0] accumulator, [1] its unit, dimension, pending op and flags, [2] and [3] the same
 * saved by an open parenthesis; [4] and [5] unused. */
#define F_ACC 1
#define F_OPERAND 2
#define F_PAREN 4

static double d_of(jlong l) { double d; memcpy(&d, &l, sizeof d); return d; }
static jlong l_of(double d) { jlong l; memcpy(&l, &d, sizeof l); return l; }

static Q acc_of(jlong v, jlong meta) { return (Q){ d_of(v), (int)(meta & 15), (int)((meta >> 4) & 15) }; }
static jlong meta_of(Q q, int op, int flags)
{
    return (jlong)(q.unit | (q.dim << 4) | ((op + 1) << 8) | (flags << 16));
}

NATIVE(void, Initialize)(JNIEnv *env, jobject self) { g_degrees = g_saved_degrees = 1; }

NATIVE(void, SetSettings)(JNIEnv *env, jobject self, jboolean degrees, jboolean fractions, jboolean bond)
{
    g_saved_degrees = g_degrees;
    g_degrees = degrees;
}

NATIVE(void, RestoreSettings)(JNIEnv *env, jobject self) { g_degrees = g_saved_degrees; }

NATIVE(void, initCalculator)(JNIEnv *env, jobject self, jlongArray state)
{
    jlong z[6] = {0};
    (*env)->SetLongArrayRegion(env, state, 0, 6, z);
}

NATIVE(void, clearCalculator)(JNIEnv *env, jobject self, jlongArray state)
{
    Java_com_aldabex_a_dewalt_Engine_initCalculator(env, self, state);
}

NATIVE(void, enterNumber)(JNIEnv *env, jobject self, jstring value, jlongArray state)
{
    jlong s[6];
    (*env)->GetLongArrayRegion(env, state, 0, 6, s);
    s[1] |= (jlong)F_OPERAND << 16;
    (*env)->SetLongArrayRegion(env, state, 0, 6, s);
}

NATIVE(jstring, stateToString)(JNIEnv *env, jobject self, jlongArray state)
{
    jlong s[6];
    char out[160];
    (*env)->GetLongArrayRegion(env, state, 0, 6, s);
    snprintf(out, sizeof out, "%llx,%llx,%llx,%llx,%llx,%llx", (unsigned long long)s[0],
             (unsigned long long)s[1], (unsigned long long)s[2], (unsigned long long)s[3],
             (unsigned long long)s[4], (unsigned long long)s[5]);
    return jstr(env, out);
}

NATIVE(void, stateFromString)(JNIEnv *env, jobject self, jstring text, jlongArray state)
{
    char *t = jdup(env, text);
    unsigned long long u[6];
    jlong s[6] = {0};
    int used = 0;
    if (t && sscanf(t, "%llx,%llx,%llx,%llx,%llx,%llx%n", &u[0], &u[1], &u[2], &u[3], &u[4],
                    &u[5], &used) == 6 && !t[used])
        for (int i = 0; i < 6; i++) s[i] = (jlong)u[i];
    free(t);
    (*env)->SetLongArrayRegion(env, state, 0, 6, s);
}

NATIVE(jboolean, handleCalculatorKey)(JNIEnv *env, jobject self, jboolean mathOp, jint id,
                                      jbooleanArray completed, jlongArray state, jstring value,
                                      jobject result)
{
    jlong s[6];
    jboolean done;
    (*env)->GetLongArrayRegion(env, state, 0, 6, s);
    (*env)->GetBooleanArrayRegion(env, completed, 0, 1, &done);
    char *text = jdup(env, value);
    Q q, acc = acc_of(s[0], s[1]), r;
    int op = (int)((s[1] >> 8) & 255) - 1, flags = (int)(s[1] >> 16);
    int has_operand = !done || (flags & F_OPERAND);
    int ok = parse_q(text, &q);
    free(text);
    jboolean yes = JNI_TRUE;
    (*env)->SetBooleanArrayRegion(env, completed, 0, 1, &yes);
    if (!ok || id < 0) return JNI_TRUE;

    if (!mathOp) {
        if (!function(id, &q)) return JNI_TRUE;
        r = q;
        flags |= F_OPERAND;
    } else if (id == 27 || id == 25) { /* OpEquate, OpRP */
        if (id == 25 && !(flags & F_PAREN)) return JNI_TRUE;
        r = q;
        if (op >= 0 && (flags & F_ACC) && !apply(op, acc, q, &r)) return JNI_TRUE;
        op = -1;
        if (flags & F_PAREN) {
            Q outer = acc_of(s[2], s[3]);
            int outer_op = (int)((s[3] >> 8) & 255) - 1, outer_flags = (int)(s[3] >> 16);
            flags = (flags & ~(F_PAREN | F_ACC)) | (outer_flags & F_ACC);
            acc = outer;
            op = outer_op;
            if (id == 27) {
                if (op >= 0 && (flags & F_ACC) && !apply(op, acc, r, &r)) return JNI_TRUE;
                op = -1;
            }
        }
        if (id == 27) { acc = r; flags = F_ACC; }
        else flags |= F_OPERAND;
    } else if (id == 24) { /* OpLP */
        if (flags & F_PAREN) return JNI_TRUE;
        s[2] = s[0];
        s[3] = meta_of(acc, op, flags & F_ACC);
        flags = F_PAREN;
        op = -1;
        r = q;
    } else if (id == 8 || id == 9 || id == 5 || id == 6 || id == 4 || id == 29 || id == 34) {
        if (op >= 0 && (flags & F_ACC) && has_operand) {
            if (!apply(op, acc, q, &acc)) return JNI_TRUE;
        } else if (op < 0 || !(flags & F_ACC)) {
            acc = q;
        }
        flags = (flags | F_ACC) & ~F_OPERAND;
        op = id;
        r = acc;
    } else {
        return JNI_TRUE;
    }

    s[0] = l_of(acc.v);
    s[1] = meta_of(acc, op, flags);
    (*env)->SetLongArrayRegion(env, state, 0, 6, s);
    char out[96];
    q_string(out, sizeof out, r);
    sb_set(env, result, out);
    return JNI_FALSE;
}

/* Inserts thousands separators into the digits before the point. */
static void group(Buf *b, const char *num)
{
    const char *p = num;
    if (*p == '-') bputc(b, *p++);
    size_t digits = strspn(p, "0123456789");
    for (size_t i = 0; i < digits; i++) {
        if (i && (digits - i) % 3 == 0) bputc(b, ',');
        bputc(b, p[i]);
    }
    bputs(b, p + digits);
}

NATIVE(jstring, format)(JNIEnv *env, jobject self, jstring value, jint decimal)
{
    char *v = jdup(env, value);
    if (!v) return jstr(env, "");
    char *e;
    double x = strtod(v, &e);
    /* Fractions and feet-inches stay as they are; so does anything that is not a number. */
    if (e == v || strpbrk(v, "&/") || strstr(v, "ft ") || (*e && isdigit((unsigned char)*e))) {
        jstring r = jstr(env, v);
        free(v);
        return r;
    }
    char num[400];
    if (decimal >= 0) {
        fmt_decimal(num, sizeof num, x, decimal);
    } else if (x != 0 && (fabs(x) >= 1e15 || fabs(x) < 1e-10)) {
        snprintf(num, sizeof num, "%.10g", x);
    } else {
        int int_digits = x == 0 ? 1 : (int)floor(log10(fabs(x))) + 1;
        fmt_decimal(num, sizeof num, x, int_digits >= 12 ? 0 : 12 - (int_digits > 0 ? int_digits : 0));
        if (strchr(num, '.')) {
            size_t n = strlen(num);
            while (num[n - 1] == '0') num[--n] = 0;
            if (num[n - 1] == '.') num[--n] = 0;
        }
    }
    Buf b = {0};
    if (strchr(num, 'e')) bputs(&b, num); else group(&b, num);
    bputs(&b, e);
    jstring r = jstr(env, b.s);
    free(b.s);
    free(v);
    return r;
}
