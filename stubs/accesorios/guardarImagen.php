<?php
// Stand-in for the app's upload server script, for this machine: `php -S 127.0.0.1:9898 -t stubs`.
// Takes the form that MainActivity posts (imagen, descripcion, tipo=fotoNombrada), keeps the image
// as stubs/fotos/<descripcion>.jpg and answers "success"; otherwise it answers an error text.
$descripcion = isset($_POST['descripcion']) ? basename(trim($_POST['descripcion'])) : '';
$tipo = isset($_POST['tipo']) ? $_POST['tipo'] : '';
if ($tipo !== 'fotoNombrada' || $descripcion === '' || !isset($_FILES['imagen'])
        || $_FILES['imagen']['error'] !== UPLOAD_ERR_OK) {
    echo 'error: faltan datos';
    return;
}
$carpeta = __DIR__ . '/../fotos';
if (!is_dir($carpeta)) {
    mkdir($carpeta);
}
if (move_uploaded_file($_FILES['imagen']['tmp_name'], "$carpeta/$descripcion.jpg")) {
    echo 'success';
} else {
    echo 'error: no se pudo guardar';
}
